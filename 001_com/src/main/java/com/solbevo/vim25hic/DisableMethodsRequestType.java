package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the XML child order as _this, entity, method, sourceId, sessionScope. Reordering
 * the Java fields has no effect, but editing propOrder changes the element sequence the schema
 * expects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisableMethodsRequestType", propOrder = {
    "_this",
    "entity",
    "method",
    "sourceId",
    "sessionScope"
})
public class DisableMethodsRequestType implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // No setter: callers fill this list through getEntity. Each reference becomes one repeated
    // entity element.
    @XmlElement(required = true)
    protected List<ManagedObjectReference> entity;
    @XmlElement(required = true)
    protected List<DisabledMethodRequest> method;
    @XmlElement(required = true)
    protected String sourceId;
    // Boolean wrapper rather than boolean so that null can mean unset. Unlike the other fields it
    // is not marked required.
    protected Boolean sessionScope;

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
     * Gets the value of the entity property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the entity property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEntity().add(newItem);
     * </pre>
     * </p>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ManagedObjectReference }
     * </p>
     * 
     * 
     */
    public List<ManagedObjectReference> getEntity() {
        // Created on first access, so getEntity never returns null. If nothing is added, the empty
        // list writes no entity elements.
        if (entity == null) {
            entity = new ArrayList<ManagedObjectReference>();
        }
        return this.entity;
    }

    /**
     * Gets the value of the method property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the method property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMethod().add(newItem);
     * </pre>
     * </p>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DisabledMethodRequest }
     * </p>
     * 
     * 
     */
    public List<DisabledMethodRequest> getMethod() {
        // Same lazy creation as getEntity. Entries added to the returned list are what get
        // marshalled.
        if (method == null) {
            method = new ArrayList<DisabledMethodRequest>();
        }
        return this.method;
    }

    /**
     * Gets the value of the sourceId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSourceId() {
        return sourceId;
    }

    /**
     * Sets the value of the sourceId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSourceId(String value) {
        this.sourceId = value;
    }

    /**
     * Gets the value of the sessionScope property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSessionScope() {
        // Returns the wrapper and may return null. Unboxing it straight into a boolean throws
        // NullPointerException when the value is unset.
        return sessionScope;
    }

    /**
     * Sets the value of the sessionScope property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSessionScope(Boolean value) {
        this.sessionScope = value;
    }

}
