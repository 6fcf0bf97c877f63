package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RunVsanPhysicalDiskDiagnosticsRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RunVsanPhysicalDiskDiagnosticsRequestType", propOrder = {
    "_this",
    "disks"
})
public class RunVsanPhysicalDiskDiagnosticsRequestType
    implements Serializable
{

    // This element is written before the disks elements, as propOrder sets.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // This list is optional and has no setter, so callers add entries through getDisks. A null
    // field and an empty list both send no disks elements.
    protected List<String> disks;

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
     * Gets the value of the disks property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the disks property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDisks().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getDisks() {
        // The list is created on first access, so the getter never returns null. After that the
        // same list is returned, and changes to it go into the request.
        if (disks == null) {
            disks = new ArrayList<String>();
        }
        return this.disks;
    }

}
