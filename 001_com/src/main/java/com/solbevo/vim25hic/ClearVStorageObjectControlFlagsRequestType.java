package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order: _this, id, datastore, then controlFlags. The first three are
 * required, and controlFlags may be left out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClearVStorageObjectControlFlagsRequestType", propOrder = {
    "_this",
    "id",
    "datastore",
    "controlFlags"
})
public class ClearVStorageObjectControlFlagsRequestType
    implements Serializable
{

    // Bound as element "_this". The accessors use getThis and setThis because "this" cannot name a
    // Java field.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected ID id;
    // _this and datastore share a type. Only the field, and so the element name, tells them apart,
    // so a reference passed to the wrong setter is not caught by the compiler.
    @XmlElement(required = true)
    protected ManagedObjectReference datastore;
    // Optional list. Leaving it unset and leaving it empty both marshal to no controlFlags
    // elements.
    protected List<String> controlFlags;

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
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link ID }
     *     
     */
    public ID getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link ID }
     *     
     */
    public void setId(ID value) {
        this.id = value;
    }

    /**
     * Gets the value of the datastore property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getDatastore() {
        return datastore;
    }

    /**
     * Sets the value of the datastore property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setDatastore(ManagedObjectReference value) {
        this.datastore = value;
    }

    /**
     * Gets the value of the controlFlags property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the controlFlags property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getControlFlags().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getControlFlags() {
        // The list is created on first access, so this getter never returns null. Add flags
        // through the returned live list, because there is no setter.
        if (controlFlags == null) {
            controlFlags = new ArrayList<String>();
        }
        return this.controlFlags;
    }

}
