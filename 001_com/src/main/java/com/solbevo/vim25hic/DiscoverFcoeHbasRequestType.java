package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper with the target reference and an FCoE specification, in the order _this,
 * fcoeSpec.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiscoverFcoeHbasRequestType", propOrder = {
    "_this",
    "fcoeSpec"
})
public class DiscoverFcoeHbasRequestType implements Serializable
{

    // Named _this because this is a Java keyword. Required in the schema.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required specification object. Nothing here checks that it is set before sending.
    @XmlElement(required = true)
    protected FcoeConfigFcoeSpecification fcoeSpec;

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
     * Gets the value of the fcoeSpec property.
     * 
     * @return
     *     possible object is
     *     {@link FcoeConfigFcoeSpecification }
     *     
     */
    public FcoeConfigFcoeSpecification getFcoeSpec() {
        return fcoeSpec;
    }

    /**
     * Sets the value of the fcoeSpec property.
     * 
     * @param value
     *     allowed object is
     *     {@link FcoeConfigFcoeSpecification }
     *     
     */
    public void setFcoeSpec(FcoeConfigFcoeSpecification value) {
        this.fcoeSpec = value;
    }

}
