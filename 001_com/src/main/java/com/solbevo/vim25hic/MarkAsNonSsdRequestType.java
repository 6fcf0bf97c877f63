/*
 * Holds a mark-as-non-SSD request: the required _this reference, then the required scsiDiskUuid
 * string, in that element order. Fields are bound directly, so the setters store any value, null
 * included, without checks.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MarkAsNonSsdRequestType", propOrder = {"_this", "scsiDiskUuid"})
public class MarkAsNonSsdRequestType
        implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected String scsiDiskUuid;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getScsiDiskUuid() {
        return scsiDiskUuid;
    }

    public void setScsiDiskUuid(String value) {
        this.scsiDiskUuid = value;
    }

}
