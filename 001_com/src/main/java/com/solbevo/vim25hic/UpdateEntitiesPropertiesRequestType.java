package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateEntitiesPropertiesRequestType complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="UpdateEntitiesPropertiesRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="entitiesArgs" type="{urn:vim25}LicenseAssignmentManagerEntityArgs" maxOccurs="unbounded"/>
 *         &lt;element name="scope" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="returnResult" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateEntitiesPropertiesRequestType", propOrder = {
        "_this",
        "entitiesArgs",
        "scope",
        "returnResult"
})
public class UpdateEntitiesPropertiesRequestType implements Serializable {

    // Field access binds this field directly, so the element is named _this after the field and
    // the accessors are bypassed. The required flag is not checked unless the marshaller has a
    // schema set.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The schema asks for at least one entity argument, but nothing here enforces it; an empty
    // list is written as no elements.
    @XmlElement(required = true)
    protected List<LicenseAssignmentManagerEntityArgs> entitiesArgs;
    // Scope has minOccurs 0, so null omits the element entirely rather than sending an empty
    // string.
    protected String scope;
    // This is a primitive, so it defaults to false and is always sent. A caller that never sets it
    // sends false, not an absent value.
    protected boolean returnResult;

    /**
     * Gets the value of the this property.
     *
     * @return possible object is {@link ManagedObjectReference }
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     *
     * @param value allowed object is {@link ManagedObjectReference }
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * Gets the value of the entitiesArgs property.
     * <p/>
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the entitiesArgs property.
     * <p/>
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getEntitiesArgs().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>Objects of the following type(s) are allowed in the list
     * {@link LicenseAssignmentManagerEntityArgs }
     */
    public List<LicenseAssignmentManagerEntityArgs> getEntitiesArgs() {
        // The list is created on first access so callers can add entries in place. Until then the
        // field stays null, which marshals the same as an empty list.
        if (entitiesArgs == null) {
            entitiesArgs = new ArrayList<LicenseAssignmentManagerEntityArgs>();
        }
        return this.entitiesArgs;
    }

    /**
     * Gets the value of the scope property.
     *
     * @return possible object is {@link String }
     */
    public String getScope() {
        return scope;
    }

    /**
     * Sets the value of the scope property.
     *
     * @param value allowed object is {@link String }
     */
    public void setScope(String value) {
        this.scope = value;
    }

    /**
     * Gets the value of the returnResult property.
     */
    public boolean isReturnResult() {
        return returnResult;
    }

    /**
     * Sets the value of the returnResult property.
     */
    public void setReturnResult(boolean value) {
        this.returnResult = value;
    }

}
