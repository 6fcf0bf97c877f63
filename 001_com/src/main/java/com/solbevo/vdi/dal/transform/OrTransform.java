package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore;

import java.util.Arrays;
import java.util.Collection;

/**
 * Transform multiple Boolean attributes into a single OR Boolean attribute, e.g. if
 * any attribute is true, then the result is true.
 *
 */
public class OrTransform extends AbstractReadOnlyMultiAttrTransform<Boolean>{
    private final Collection<AttrDefn<Boolean>> defns;

    @SafeVarargs
    public OrTransform(AttrDefn<Boolean> ... definitions) {
        super(definitions);
        // Arrays.asList is backed by the varargs array, in the order the definitions were given.
        defns = Arrays.asList(definitions);
    }

    /**
     * Only Boolean.TRUE counts, and the first true returns at once. Null or false values count as
     * false, so the result is never null, and no definitions yields false.
     */
    @Override
    public Boolean get(DALObjectStore.DALPartialObject object) {
        for (AttrDefn<Boolean> defn : defns) {
            if (Boolean.TRUE.equals(object.get(defn))) {
                return true;
            }
        }
        return false;
    }
}
