package com.solbevo.vdi.dal;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A condition on the attributes of an object, used to select objects from a store.
 */
public abstract class AttrFilter {

    /**
     * @return true when the object meets the condition
     */
    public abstract boolean evaluate(DALObjectStore.DALPartialObject obj);

    /**
     * @return the attributes the condition reads
     */
    protected abstract Collection<AttrDefn<?>> getFilterAttrDefns();

    /**
     * @param filter a filter, or null
     * @return a new, modifiable set of the attributes the filter reads; empty for null
     */
    public static Set<AttrDefn<?>> getAttrDefns(AttrFilter filter) {
        Set<AttrDefn<?>> defns = new LinkedHashSet<AttrDefn<?>>();
        if (filter != null) {
            defns.addAll(filter.getFilterAttrDefns());
        }
        return defns;
    }

    /**
     * @return a filter selecting the objects whose attribute equals value (null matching null)
     */
    public static <T> AttrFilter checkIsEquals(final AttrDefn<T> defn, final T value) {
        return new AttrFilter() {
            @Override
            public boolean evaluate(DALObjectStore.DALPartialObject obj) {
                return Objects.equals(obj.get(defn), value);
            }

            @Override
            protected Collection<AttrDefn<?>> getFilterAttrDefns() {
                return AttrDefn.asList(defn);
            }

            @Override
            public String toString() {
                return "(" + defn.getName() + "=" + value + ")";
            }
        };
    }
}
