package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;

/**
 * Returns TRUE if <code>S</code> is empty (where <code>null</code> counts as empty)
 *
 */
public class StringIsEmptyTransform extends AbstractReadOnlySingleAttrTransform<Boolean,String>{

    public StringIsEmptyTransform(AttrDefn<String> defn) {
        super(defn);
    }

    @Override
    public Boolean get(String storedValue) {
        // Null and "" give true. A whitespace-only string such as " " gives false.
        return storedValue == null ? true : storedValue.isEmpty();
    }


}
