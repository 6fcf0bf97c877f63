package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateFeatureInUseRequestType complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="UpdateFeatureInUseRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="entityId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="feature" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="inUse" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateFeatureInUseRequestType", propOrder = {
        "_this",
        "entityId",
        "feature",
        "inUse"
})
public class UpdateFeatureInUseRequestType implements Serializable {

    // Field access binds this field directly, so the element name _this comes from the field. The
    // required flags here are not checked unless the marshaller has a schema set.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Both strings below are required by the schema, yet null is accepted here. Null omits the
    // element, while an empty string sends an empty element.
    @XmlElement(required = true)
    protected String entityId;
    @XmlElement(required = true)
    protected String feature;
    // This is a primitive, so it defaults to false and is always sent. A caller that forgets to
    // set it sends inUse false rather than omitting it.
    protected boolean inUse;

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
     * Gets the value of the entityId property.
     *
     * @return possible object is {@link String }
     */
    public String getEntityId() {
        return entityId;
    }

    /**
     * Sets the value of the entityId property.
     *
     * @param value allowed object is {@link String }
     */
    public void setEntityId(String value) {
        this.entityId = value;
    }

    /**
     * Gets the value of the feature property.
     *
     * @return possible object is {@link String }
     */
    public String getFeature() {
        return feature;
    }

    /**
     * Sets the value of the feature property.
     *
     * @param value allowed object is {@link String }
     */
    public void setFeature(String value) {
        this.feature = value;
    }

    /**
     * Gets the value of the inUse property.
     */
    public boolean isInUse() {
        return inUse;
    }

    /**
     * Sets the value of the inUse property.
     */
    public void setInUse(boolean value) {
        this.inUse = value;
    }

}
