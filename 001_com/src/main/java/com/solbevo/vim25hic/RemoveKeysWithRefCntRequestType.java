package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RemoveKeysWithRefCntRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveKeysWithRefCntRequestType", propOrder = {
    "_this",
    "keys",
    "tag"
})
public class RemoveKeysWithRefCntRequestType
    implements Serializable
{

    // Required by the schema, but nothing in this class rejects null; propOrder sends it first,
    // before keys and tag.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Optional list. No setter exists, so callers fill it through getKeys(); an empty list writes
    // no keys elements.
    protected List<CryptoKeyId> keys;
    // Required by the schema like _this, yet it starts null and stays null until setTag is called.
    @XmlElement(required = true)
    protected String tag;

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
     * <p>This accessor method returns a reference to the live list,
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
     * {@link CryptoKeyId }
     * 
     * 
     */
    public List<CryptoKeyId> getKeys() {
        // Creates the list on first access so getKeys().add(...) works on a new request; the same
        // list is returned every time after that.
        if (keys == null) {
            keys = new ArrayList<CryptoKeyId>();
        }
        return this.keys;
    }

    /**
     * Gets the value of the tag property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTag() {
        return tag;
    }

    /**
     * Sets the value of the tag property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTag(String value) {
        this.tag = value;
    }

}
