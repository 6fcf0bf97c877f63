package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder puts _this before keys. Only _this is required, and the keys element may be absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClearExtensionDataRequestType", propOrder = {
    "_this",
    "keys"
})
public class ClearExtensionDataRequestType
    implements Serializable
{

    // Bound as element "_this". The accessors use getThis and setThis because "this" cannot name a
    // Java field.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Optional list. Leaving it unset and leaving it empty both marshal to no keys elements.
    protected List<String> keys;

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
     * Gets the value of the keys property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the keys property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKeys().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getKeys() {
        // The list is created on first access, so this getter never returns null. Add keys through
        // the returned live list, because there is no setter.
        if (keys == null) {
            keys = new ArrayList<String>();
        }
        return this.keys;
    }

}
