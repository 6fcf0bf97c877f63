package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Encapsulation of the runtime information of a vDisk.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CbrcDigestRuntimeInfo", propOrder = {
    "inUse"
})
public class CbrcDigestRuntimeInfo
   extends DynamicData
   implements Serializable
{

   // Primitive boolean: an absent element reads as false, the same as an explicit false, and the
   // value is always written on marshal.
   protected boolean inUse;

   /**
    * Whether device has been detected in use.
    * 
    * @return
    *     possible object is
    *     {@link Boolean }
    *     
    */
   public boolean isInUse() {
      return inUse;
   }

   /**
    * Sets the value of the inUse property.
    * 
    * @param value
    *     allowed object is
    *     {@link Boolean }
    *     
    */
   public void setInUse(boolean value) {
      this.inUse = value;
   }

}
