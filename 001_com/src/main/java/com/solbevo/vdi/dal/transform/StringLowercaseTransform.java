/*
 * Offers a lower-cased read view of a stored string via StringUtils.lowerCase, which returns null
 * for null input instead of throwing.
 */
package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;

import org.apache.commons.lang3.StringUtils;

public class StringLowercaseTransform extends AbstractReadOnlySingleAttrTransform<String,String> {

    public StringLowercaseTransform(AttrDefn<String> defn) {
        super(defn);
    }

    @Override
    protected String get(String storedValue) {
        return StringUtils.lowerCase(storedValue);
    }

}
