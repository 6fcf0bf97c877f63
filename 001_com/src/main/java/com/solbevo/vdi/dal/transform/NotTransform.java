/*
 * Inverts a Boolean attribute in both directions, so stored true reads as false and a written true
 * is stored as false.
 */
package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;

/**
 * Negates a single Boolean value
 *
 */
public class NotTransform extends AbstractSingleAttrTransform<Boolean,Boolean> {

    public NotTransform(AttrDefn<Boolean> definition) {
        super(definition);
    }

    @Override
    public Boolean get(Boolean storedValue) {
        // Null is returned rather than negated, because unboxing a null Boolean would throw a
        // NullPointerException.
        if (storedValue == null) {
            return null;
        }

        return !storedValue;
    }

    @Override
    protected Boolean update(Boolean newValue, Boolean storedValue) {
        if (newValue == null) {
            return null;
        }

        return !newValue;
    }

}
