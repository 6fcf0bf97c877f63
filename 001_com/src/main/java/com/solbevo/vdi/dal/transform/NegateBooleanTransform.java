/*
 * Presents a stored Boolean inverted and inverts it again on write, so stored true reads as false
 * and writing false stores true; null passes through both ways.
 */
package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;

public class NegateBooleanTransform extends AbstractSingleAttrTransform<Boolean,Boolean> {

    public NegateBooleanTransform(AttrDefn<Boolean> defn) {
        super(defn);
    }

    @Override
    protected Boolean get(Boolean storedValue) {
        return storedValue == null ? null : !storedValue.booleanValue();
    }

    @Override
    protected Boolean update(Boolean attrValue, Boolean storedValue) {
        return attrValue == null ? null : !attrValue.booleanValue();
    }

}
