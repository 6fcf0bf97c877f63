package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The device backing of a virtual disk is not supported by CBRC.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CbrcDeviceBackingNotSupported", propOrder = {
    "backing"
})
public class CbrcDeviceBackingNotSupported
   extends VmConfigFault
   implements Serializable
{

   // required = true marks the element mandatory in the schema only; setBacking accepts null
   // unchecked, so a backing must be set before this fault is marshalled.
   @XmlElement(required = true)
   protected String backing;

   /**
    * The device backing that is not supported.
    * 
    * @return
    *     possible object is
    *     {@link String }
    *     
    */
   public String getBacking() {
      return backing;
   }

   /**
    * Sets the value of the backing property.
    * 
    * @param value
    *     allowed object is
    *     {@link String }
    *     
    */
   public void setBacking(String value) {
      this.backing = value;
   }

}
