package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order: _this comes first, then spec. Both elements are required, and
 * reordering changes the output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckinRequestType", propOrder = {
    "_this",
    "spec"
})
public class CheckinRequestType
    implements Serializable
{

    // Bound as element "_this". The accessors use getThis and setThis because "this" cannot name a
    // Java field.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required in the schema only. Nothing here rejects a null spec before marshalling.
    @XmlElement(required = true)
    protected VirtualMachineCheckinSpec spec;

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
     * Gets the value of the spec property.
     * 
     * @return
     *     possible object is
     *     {@link VirtualMachineCheckinSpec }
     *     
     */
    public VirtualMachineCheckinSpec getSpec() {
        return spec;
    }

    /**
     * Sets the value of the spec property.
     * 
     * @param value
     *     allowed object is
     *     {@link VirtualMachineCheckinSpec }
     *     
     */
    public void setSpec(VirtualMachineCheckinSpec value) {
        this.spec = value;
    }

}
