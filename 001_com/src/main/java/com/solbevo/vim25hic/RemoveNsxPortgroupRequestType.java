package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RemoveNsxPortgroupRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveNsxPortgroupRequestType", propOrder = {
    "_this",
    "portgroupKey"
})
public class RemoveNsxPortgroupRequestType
    implements Serializable
{

    // Required by the schema and always sent first. Nothing in this class rejects null.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Not marked required and has no setter. Add keys through getPortgroupKey(), and an empty list
    // writes no portgroupKey elements.
    protected List<String> portgroupKey;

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
     * Gets the value of the portgroupKey property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the portgroupKey property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPortgroupKey().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPortgroupKey() {
        // Creates the list on first access, so callers never see null and can add to it directly.
        if (portgroupKey == null) {
            portgroupKey = new ArrayList<String>();
        }
        return this.portgroupKey;
    }

}
