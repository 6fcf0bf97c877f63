package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;

import java.util.HashMap;
import java.util.Map;

/**
 * Transforms a stored LDAP attribute by mapping it to another object. Generally, the application should use enums and
 * define an AttributeDefn with a 1-1 mapping to convert between the enum values and the stored attributes:
 * { MON(0), TUE(1), WED(2) } -> {"M","T","W"}
 * Attributes can be added using {@link #add(Object, Object)}.
 *
 */
public class MapTransform<T,S> extends AbstractSingleAttrTransform<T,S> {
    /*
     * Stored values in snapshot (i.e. raw 'S')
     */
    private final Map<S,T> storedToAttr = new HashMap<S,T>();
    /**
     * Inverse of storedToAttr. add keeps the two maps one-to-one, so each side can be looked up
     * without a scan.
     */
    private final Map<T,S> attrToStored = new HashMap<T,S>();
    private T defaultValue = null;

    public MapTransform(AttrDefn<S> definition) {
        super(definition);
    }

    public MapTransform(AttrDefn<S> definition, Map<T,S> values) {
        this(definition);
        for (Map.Entry<T,S> entry : values.entrySet()) {
            add(entry.getKey(), entry.getValue());
        }
    }

    /**
     * No mappings are added here. get returns defaultValue for any stored value that has no
     * mapping.
     */
    public MapTransform(AttrDefn<S> definition, T defaultValue) {
        super(definition);
        this.defaultValue = defaultValue;
    }

    /**
     * Both duplicate checks run before either map is written. A rejected add therefore leaves both
     * maps unchanged and the mapping stays one-to-one.
     */
    public void add(T value, S storedValue) {
        if(storedToAttr.containsKey(storedValue)) {
            throw new IllegalArgumentException("Stored value " + storedValue + " already in transform.");
        }
        if(attrToStored.containsKey(value)) {
            throw new IllegalArgumentException("Attr value " + value + " already in transform.");
        }
        storedToAttr.put(storedValue, value);
        attrToStored.put(value, storedValue);
    }

    @Override
    public T get(S storedValue) {
        T result = storedToAttr.get(storedValue);
        // An unknown stored value, or one mapped to null, reads as defaultValue. That is null
        // unless the default constructor argument set it.
        return result == null ? defaultValue : result;
    }

    @Override
    protected S update(T value, S storedValue) {
        // Null skips the check. The null key's HashMap entry is written if one was added,
        // otherwise null.
        if(value != null && !attrToStored.containsKey(value)) {
            throw new IllegalArgumentException("Invalid attribute value: " + value);
        }
        return attrToStored.get(value);
    }
}
