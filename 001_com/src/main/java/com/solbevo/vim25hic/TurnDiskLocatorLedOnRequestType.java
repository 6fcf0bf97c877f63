/*
 * Request payload bound through its fields that carries the target object reference and a list of
 * SCSI disk UUID strings, written in the fixed order _this then scsiDiskUuids.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TurnDiskLocatorLedOnRequestType", propOrder = {
    "_this",
    "scsiDiskUuids"
})
public class TurnDiskLocatorLedOnRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected List<String> scsiDiskUuids;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    // Creates the list on the first call, so it never returns null. There is no setter, so callers
    // add UUIDs to the returned list in place, and duplicates are not filtered.
    public List<String> getScsiDiskUuids() {
        if (scsiDiskUuids == null) {
            scsiDiskUuids = new ArrayList<String>();
        }
        return this.scsiDiskUuids;
    }

}
