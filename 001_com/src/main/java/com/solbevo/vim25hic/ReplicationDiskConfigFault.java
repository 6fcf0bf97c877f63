package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ReplicationDiskConfigFault complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="ReplicationDiskConfigFault"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:internalvim25}ReplicationConfigFault"&gt;
 * &lt;sequence&gt;
 * &lt;element name="reason" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 * &lt;element name="vmRef" type="{urn:internalvim25}ManagedObjectReference" minOccurs="0"/&gt;
 * &lt;element name="key" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 * &lt;/sequence&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplicationDiskConfigFault", propOrder = { "reason", "vmRef",
    "key" })
public class ReplicationDiskConfigFault extends ReplicationConfigFault
    implements Serializable {

   // All three elements are optional (minOccurs 0), so each may be null.
   protected String                 reason;
   // The VM reference is optional and stored as given.
   protected ManagedObjectReference vmRef;
   // Boxed rather than int so a missing key stays null and is left out of the XML, not sent as 0.
   // Code that unboxes it must check for null first.
   protected Integer                key;

   /**
    * Gets the value of the reason property.
    *
    * @return possible object is {@link String }
    *
    */
   public String getReason() {
      return reason;
   }

   /**
    * Sets the value of the reason property.
    *
    * @param value
    *           allowed object is {@link String }
    *
    */
   public void setReason(String value) {
      this.reason = value;
   }

   /**
    * Gets the value of the vmRef property.
    *
    * @return possible object is {@link ManagedObjectReference }
    *
    */
   public ManagedObjectReference getVmRef() {
      return vmRef;
   }

   /**
    * Sets the value of the vmRef property.
    *
    * @param value
    *           allowed object is {@link ManagedObjectReference }
    *
    */
   public void setVmRef(ManagedObjectReference value) {
      this.vmRef = value;
   }

   /**
    * Gets the value of the key property.
    *
    * @return possible object is {@link Integer }
    *
    */
   public Integer getKey() {
      return key;
   }

   /**
    * Sets the value of the key property.
    *
    * @param value
    *           allowed object is {@link Integer }
    *
    */
   public void setKey(Integer value) {
      this.key = value;
   }

}
