package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;

/**
 * A single attribute transform whose presented value cannot be written back.
 */
public abstract class AbstractReadOnlySingleAttrTransform<T, S> extends AbstractSingleAttrTransform<T, S> {

    protected AbstractReadOnlySingleAttrTransform(AttrDefn<S> definition) {
        super(definition);
    }

    @Override
    protected S update(T attrValue, S storedValue) {
        throw new UnsupportedOperationException("Attribute derived from " + definition.getName() + " is read-only");
    }
}
