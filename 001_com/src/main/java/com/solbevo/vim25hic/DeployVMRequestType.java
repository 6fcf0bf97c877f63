package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DeployVMRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeployVMRequestType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/&gt;
 *         &lt;element name="vrpId" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="vm" type="{urn:vim25}ManagedObjectReference"/&gt;
 *         &lt;element name="cluster" type="{urn:vim25}ManagedObjectReference"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeployVMRequestType", propOrder = {"_this", "vrpId", "vm", "cluster"})
public class DeployVMRequestType implements Serializable {

    // propOrder fixes the wire order as _this, vrpId, vm, cluster, and all four are required. The
    // field keeps its underscore because this is a Java keyword. With field access, the element
    // name comes from the field.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected String vrpId;
    // vm and cluster share a type, so swapping the two setters compiles but sends each reference
    // in the other's element.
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
