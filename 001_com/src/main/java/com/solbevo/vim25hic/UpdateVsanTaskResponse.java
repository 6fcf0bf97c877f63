package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *  
 *                 Updates the VSAN configuration for this host.
 *                 If this results in the addition or removal of <code>HostVsanInternalSystem</code> service
 *                 instance ids from the VSAN Transport Service, corresponding <code>HostVsanEndPointsUpdatedEvent</code>
 *                 events will be generated.
 *             
 * 
 * <p>Java class for UpdateVsan_TaskResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UpdateVsan_TaskResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="returnval" type="{urn:hic}ManagedObjectReference"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "UpdateVsan_TaskResponse")
public class UpdateVsanTaskResponse
    implements Serializable
{

    // Required by the schema, but JAXB fills this only when the element is present, so an
    // unmarshalled response can still hold null here. With field access the element name comes
    // from the field name, so renaming the field changes the XML and must be matched in propOrder.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setReturnval(ManagedObjectReference value) {
        // Stores the reference as given, with no null check; a null value is simply left out when
        // marshalled.
        this.returnval = value;
    }

}
