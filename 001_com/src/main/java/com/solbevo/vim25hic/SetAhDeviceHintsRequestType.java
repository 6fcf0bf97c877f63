package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps the target reference and an optional list of hints, written in that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetAhDeviceHintsRequestType", propOrder = {
    "_this",
    "hint"
})
public class SetAhDeviceHintsRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Not required, unlike _this. Leaving the list empty writes no hint elements.
    protected List<VirtualMachineAssignableHardwareDeviceHint> hint;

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
     * Gets the value of the hint property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the hint property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHint().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VirtualMachineAssignableHardwareDeviceHint }
     * 
     * 
     */
    public List<VirtualMachineAssignableHardwareDeviceHint> getHint() {
        // The list is created on first access so callers can add to it directly. There is no
        // setter for it.
        if (hint == null) {
            hint = new ArrayList<VirtualMachineAssignableHardwareDeviceHint>();
        }
        return this.hint;
    }

}
