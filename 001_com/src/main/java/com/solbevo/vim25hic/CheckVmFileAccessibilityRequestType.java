package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order: _this is written before vmIds. Reordering the list changes
 * the order on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckVmFileAccessibilityRequestType", propOrder = {
    "_this",
    "vmIds"
})
public class CheckVmFileAccessibilityRequestType
    implements Serializable
{

    // Bound as element "_this" because fields are bound by name. The accessors are getThis and
    // setThis because "this" cannot be a Java identifier.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected List<String> vmIds;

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
     * Gets the value of the vmIds property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vmIds property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVmIds().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getVmIds() {
        // The list is created on first access, so this getter never returns null and callers add
        // items to it directly. An empty list marshals to no vmIds elements.
        if (vmIds == null) {
            vmIds = new ArrayList<String>();
        }
        return this.vmIds;
    }

}
