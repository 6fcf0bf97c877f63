package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *  
 *                 Update configParams on vvol datastore for default PE binding
 *             
 * 
 * <p>Java class for UpdateVvolDatastoreInternalRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UpdateVvolDatastoreInternalRequestType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="_this" type="{urn:hic}ManagedObjectReference"/&gt;
 *         &lt;element name="spec" type="{urn:hic}VvolDatastoreSpec"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateVvolDatastoreInternalRequestType", propOrder = {
    "_this",
    "spec"
})
public class UpdateVvolDatastoreInternalRequestType
    implements Serializable
{

    // The leading underscore matches the schema element "_this". With field access the element
    // name is taken from the field name, so the field cannot be renamed freely. The accessors drop
    // the underscore because this is a Java keyword.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Also required by the schema. A null spec is omitted rather than rejected, so the request
    // would lack an element the schema demands.
    @XmlElement(required = true)
    protected VvolDatastoreSpec spec;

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
        // No null check: a null target passes straight through to marshalling.
        this._this = value;
    }

    /**
     * Gets the value of the spec property.
     * 
     * @return
     *     possible object is
     *     {@link VvolDatastoreSpec }
     *     
     */
    public VvolDatastoreSpec getSpec() {
        return spec;
    }

    /**
     * Sets the value of the spec property.
     * 
     * @param value
     *     allowed object is
     *     {@link VvolDatastoreSpec }
     *     
     */
    public void setSpec(VvolDatastoreSpec value) {
        this.spec = value;
    }

}
