package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LeaveCurrentDomainRequestType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="LeaveCurrentDomainRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/>
 *         &lt;element name="force" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "LeaveCurrentDomainRequestType",
   propOrder = {"_this", "force"})
public class LeaveCurrentDomainRequestType implements java.io.Serializable {

   // _this names the element on the wire. Both elements are sent in propOrder order.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;
   // Primitive, so it defaults to false and is always written. An unset request sends force as
   // false, never as an absent element.
   protected boolean force;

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
    * Gets the value of the force property.
    *
    */
   public boolean isForce() {
      return force;
    }

   /**
    * Sets the value of the force property.
    *
    */
   public void setForce(boolean value) {
      this.force = value;
    }
}
