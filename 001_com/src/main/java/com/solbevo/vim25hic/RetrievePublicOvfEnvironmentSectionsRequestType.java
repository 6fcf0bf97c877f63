package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             The data object type holding parameters for 'RetrievePublicOvfEnvironmentSections' method.
 *          
 * 
 * <p>Java class for RetrievePublicOvfEnvironmentSectionsRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RetrievePublicOvfEnvironmentSectionsRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:internalvim25}_this"/>
 *         &lt;element ref="{urn:internalvim25}vm"/>
 *         &lt;element ref="{urn:internalvim25}parent" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RetrievePublicOvfEnvironmentSectionsRequestType", propOrder = {
    "_this",
    "vm",
    "parent"
})
public class RetrievePublicOvfEnvironmentSectionsRequestType
    implements Serializable
{

    // propOrder fixes the sequence _this, vm, parent; reordering it changes the element order on
    // the wire.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required, and the same Java type as _this and parent, so the compiler cannot catch a
    // reference passed to the wrong setter.
    @XmlElement(required = true)
    protected ManagedObjectReference vm;
    // Optional (minOccurs 0) and not marked required; null omits the element.
    protected ManagedObjectReference parent;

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
     * Gets the value of the vm property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getVm() {
        return vm;
    }

    /**
     * Sets the value of the vm property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setVm(ManagedObjectReference value) {
        // Stored as given; null leaves the required vm element out.
        this.vm = value;
    }

    /**
     * Gets the value of the parent property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getParent() {
        // Null when no parent was supplied.
        return parent;
    }

    /**
     * Sets the value of the parent property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setParent(ManagedObjectReference value) {
        // Null clears the optional parent so it is not marshalled.
        this.parent = value;
    }

}
