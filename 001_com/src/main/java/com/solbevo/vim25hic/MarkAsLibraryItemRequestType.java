/*
 * Holds the parameters of a mark-as-library-item request, marshalled in the order _this, pool,
 * host, info, snapshotName, snapshotDescription. Five of the six fields are marked required; host
 * alone is optional, and a null host is left out of the XML. The info element carries a whole
 * VirtualMachineContentLibraryItemInfo object rather than a reference. Fields are bound directly,
 * so no accessor checks its value.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MarkAsLibraryItemRequestType", propOrder = {"_this", "pool", "host", "info", "snapshotName", "snapshotDescription"})
public class MarkAsLibraryItemRequestType
        implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected ManagedObjectReference pool;
    protected ManagedObjectReference host;
    @XmlElement(required = true)
    protected VirtualMachineContentLibraryItemInfo info;
    // The snapshot name and description are plain strings; an empty string is still written as an
    // empty element, while null omits the element.
    @XmlElement(required = true)
    protected String snapshotName;
    @XmlElement(required = true)
    protected String snapshotDescription;


    public ManagedObjectReference getThis() {
        return _this;
    }


    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }


    public ManagedObjectReference getPool() {
        return pool;
    }


    public void setPool(ManagedObjectReference value) {
        this.pool = value;
    }


    public ManagedObjectReference getHost() {
        return host;
    }


    public void setHost(ManagedObjectReference value) {
        this.host = value;
    }

    public VirtualMachineContentLibraryItemInfo getInfo() {
        return info;
    }

    public void setInfo(VirtualMachineContentLibraryItemInfo value) {
        this.info = value;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String value) {
        this.snapshotName = value;
    }


    public String getSnapshotDescription() {
        return snapshotDescription;
    }


    public void setSnapshotDescription(String value) {
        this.snapshotDescription = value;
    }

}
