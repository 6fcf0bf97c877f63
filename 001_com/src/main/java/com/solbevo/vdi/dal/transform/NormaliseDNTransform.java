/*
 * Reads a stored DN string through Util.normaliseDN and defines only this read mapping, with no
 * update step.
 */
package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.ldapcontextpool.Util;

public class NormaliseDNTransform extends AbstractReadOnlySingleAttrTransform<String,String> {

    public NormaliseDNTransform(AttrDefn<String> defn) {
        super(defn);
    }

    @Override
    protected String get(String value) {
        return Util.normaliseDN(value);
    }

}
