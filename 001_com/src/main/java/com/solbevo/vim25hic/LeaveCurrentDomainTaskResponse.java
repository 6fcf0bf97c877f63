package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:internalvim25}ManagedObjectReference"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "",
   propOrder = {"returnval"})
@XmlRootElement(name = "LeaveCurrentDomain_TaskResponse")
public class LeaveCurrentDomainTaskResponse implements java.io.Serializable {

   // Required by the schema, but the setter accepts null. The root name
   // LeaveCurrentDomain_TaskResponse, with its underscore, must match the reply element.
   @XmlElement(required = true)
   protected ManagedObjectReference returnval;

   /**
    * Gets the value of the returnval property.
    *
    * @return possible object is {@link ManagedObjectReference }
    */
   public ManagedObjectReference getReturnval() {
      return returnval;
    }

   /**
    * Sets the value of the returnval property.
    *
    * @param value allowed object is {@link ManagedObjectReference }
    */
   public void setReturnval(ManagedObjectReference value) {
      // Keeps the caller's reference; no copy is made.
      this.returnval = value;
    }
}
