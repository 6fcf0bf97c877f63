package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the input parameters for UpdateNamespace.
 * 
 * This is the request object type for the <code>UpdateNamespace</code> operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateNamespaceRequestType", propOrder = {
    "_this",
    "vm",
    "spec"
})
public class UpdateNamespaceRequestType
    implements Serializable
{

    // _this stands in for the Java keyword this. All three elements are marked required in the
    // schema, yet a null one is left out rather than rejected, so each must be set before sending.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // vm and _this are both ManagedObjectReference, so mixing up setVm and setThis still compiles
    // but sends the wrong reference.
    @XmlElement(required = true)
    protected ManagedObjectReference vm;
    // spec is written last, after _this and vm, as propOrder lists them.
    @XmlElement(required = true)
    protected VirtualMachineNamespaceManagerCreateSpec spec;

    /**
     * Gets the value of the this property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * Gets the value of the vm property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getVm() {
        return vm;
    }

    /**
     * Sets the value of the vm property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setVm(ManagedObjectReference value) {
        this.vm = value;
    }

    /**
     * Gets the value of the spec property.
     * 
     * @return
     *     possible object is
     *     {@link VirtualMachineNamespaceManagerCreateSpec }
     *     
     */
    public VirtualMachineNamespaceManagerCreateSpec getSpec() {
        return spec;
    }

    /**
     * Sets the value of the spec property.
     * 
     * @param value
     *     allowed object is
     *     {@link VirtualMachineNamespaceManagerCreateSpec }
     *     
     */
    public void setSpec(VirtualMachineNamespaceManagerCreateSpec value) {
        this.spec = value;
    }

}
