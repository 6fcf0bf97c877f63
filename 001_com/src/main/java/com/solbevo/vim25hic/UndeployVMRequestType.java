/*
 * Request payload with four required elements written in the order _this, vrpId, vm, cluster, as
 * fixed by propOrder, so changing that list reorders the XML. Three are object references and
 * vrpId is a string. Each accessor pair reads or writes one field with no checks, so callers must
 * set all four themselves before sending.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UndeployVMRequestType", propOrder = {
    "_this",
    "vrpId",
    "vm",
    "cluster"
})
public class UndeployVMRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The only string among the four elements. A null or empty value is not rejected here and is
    // passed through as given.
    @XmlElement(required = true)
    protected String vrpId;
    @XmlElement(required = true)
    protected ManagedObjectReference vm;
    @XmlElement(required = true)
    protected ManagedObjectReference cluster;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getVrpId() {
        return vrpId;
    }

    public void setVrpId(String value) {
        this.vrpId = value;
    }

    public ManagedObjectReference getVm() {
        return vm;
    }

    public void setVm(ManagedObjectReference value) {
        this.vm = value;
    }

    public ManagedObjectReference getCluster() {
        return cluster;
    }

    public void setCluster(ManagedObjectReference value) {
        this.cluster = value;
    }

}
