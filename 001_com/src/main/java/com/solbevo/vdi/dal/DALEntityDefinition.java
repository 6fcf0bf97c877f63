package com.solbevo.vdi.dal;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An entity as presented from one object store: the store it lives in and its attributes, found
 * by name.
 */
public class DALEntityDefinition {

    private final DALObjectStoreFactory storeFactory;
    private final Map<String, AttrDefn<?>> attrDefns = new LinkedHashMap<String, AttrDefn<?>>();

    public DALEntityDefinition(DALObjectStoreFactory storeFactory, AttrDefn<?>... attrDefns) {
        this.storeFactory = storeFactory;
        for (AttrDefn<?> defn : attrDefns) {
            this.attrDefns.put(defn.getName(), defn);
        }
    }

    public DALObjectStoreFactory getStoreFactory() {
        return storeFactory;
    }

    /**
     * @return the entity's attributes, in the order given
     */
    public Collection<AttrDefn<?>> getAttrDefns() {
        return Collections.unmodifiableCollection(attrDefns.values());
    }

    /**
     * @return the attribute with that name, or null
     */
    public AttrDefn<?> getAttrDefn(String name) {
        return attrDefns.get(name);
    }

    /**
     * @return the entity's attributes the object holds, as name and value
     */
    public Set<Map.Entry<String, Object>> entrySet(DALObjectStore.DALPartialObject obj) {
        Set<Map.Entry<String, Object>> entries = new LinkedHashSet<Map.Entry<String, Object>>();
        for (AttrDefn<?> defn : attrDefns.values()) {
            if (obj.contains(defn)) {
                entries.add(new AbstractMap.SimpleEntry<String, Object>(defn.getName(), obj.get(defn)));
            }
        }
        return entries;
    }

    /**
     * Sets the named attribute of the object.
     *
     * @throws IllegalArgumentException when the entity has no attribute of that name
     */
    @SuppressWarnings("unchecked")
    public void setInPartialObject(DALObjectStore.DALPartialObject obj, String name, Object value) {
        AttrDefn<Object> defn = (AttrDefn<Object>) attrDefns.get(name);
        if (defn == null) {
            throw new IllegalArgumentException("No attribute " + name + " in entity");
        }
        obj.set(defn, value);
    }
}
