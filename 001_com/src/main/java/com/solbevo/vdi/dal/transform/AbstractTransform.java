/*
 * Keeps the attribute definitions a transform reads, fixed at construction and returned by
 * getAttrDefns.
 */
package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrTransform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Base for transforms: keeps the attributes the derived value is computed from.
 */
public abstract class AbstractTransform<T> implements AttrTransform<T> {

    private final Collection<AttrDefn<?>> attrDefns;

    protected AbstractTransform(Collection<AttrDefn<?>> attrDefns) {
        // The list is copied and then wrapped, so later changes to the passed collection are not
        // seen and callers cannot modify it.
        this.attrDefns = Collections.unmodifiableList(new ArrayList<AttrDefn<?>>(attrDefns));
    }

    @Override
    public Collection<AttrDefn<?>> getAttrDefns() {
        return attrDefns;
    }
}
