package com.solbevo.vdi.dal;

import java.util.Collection;

/**
 * How a derived attribute is computed from, and written back to, other attributes of a partial
 * object.
 *
 * @param <T> type of the derived value
 */
public interface AttrTransform<T> {

    /**
     * @return the attributes the derived value is computed from; a store reads these whenever the
     *         derived attribute is asked for
     */
    Collection<AttrDefn<?>> getAttrDefns();

    /**
     * @return the derived value of the object
     */
    T get(DALObjectStore.DALPartialObject obj);

    /**
     * Sets the attributes the derived value comes from so that it reads as value.
     *
     * @throws UnsupportedOperationException when the derived attribute is read-only
     */
    void set(DALObjectStore.DALPartialObject obj, T value);
}
