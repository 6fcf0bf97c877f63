package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore;

import java.util.Arrays;

/**
 * A transform computing a value from several stored attributes; the value cannot be written
 * back.
 */
public abstract class AbstractReadOnlyMultiAttrTransform<T> extends AbstractTransform<T> {

    protected AbstractReadOnlyMultiAttrTransform(AttrDefn<?>... definitions) {
        super(Arrays.<AttrDefn<?>>asList(definitions));
    }

    @Override
    public void set(DALObjectStore.DALPartialObject obj, T value) {
        throw new UnsupportedOperationException("Attribute derived from " + getAttrDefns() + " is read-only");
    }
}
