/*
 * Exposes the name field of a stored name-value pair as a String attribute, defining only a read
 * mapping; a missing pair reads as null rather than failing.
 */
package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.tracker.TrackerObject;

public class NVPNameTransform extends AbstractReadOnlySingleAttrTransform<String,TrackerObject.NVP> {

    public NVPNameTransform(AttrDefn<TrackerObject.NVP> defn) {
        super(defn);
    }

    @Override
    protected String get(TrackerObject.NVP value) {
        if (value == null) {
            return null;
        }
        return value.name;
    }

}
