/*
 * Request body for the SelectActivePartition call. _this names the target object and partition
 * holds the HostScsiDiskPartition to use, and the two are written as elements in that order.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SelectActivePartitionRequestType", propOrder = {
    "_this",
    "partition"
})
public class SelectActivePartitionRequestType
    implements Serializable
{

    // The field is named _this because this is a Java keyword, so its accessors are getThis and
    // setThis; the schema requires it.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Optional, so it may be null, and JAXB then omits the element.
    protected HostScsiDiskPartition partition;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public HostScsiDiskPartition getPartition() {
        return partition;
    }

    public void setPartition(HostScsiDiskPartition value) {
        this.partition = value;
    }

}
