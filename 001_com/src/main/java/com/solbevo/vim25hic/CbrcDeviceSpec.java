package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Device specification.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CbrcDeviceSpec", propOrder = {
    "vm",
    "deviceKey"
})
public class CbrcDeviceSpec
   extends DynamicData
   implements Serializable
{

   // The VM reference is mandatory in the schema, but setVm does not reject null, so it must be
   // set before marshalling.
   @XmlElement(required = true)
   protected ManagedObjectReference vm;
   // Primitive int: an unset key reads as 0 and is always marshalled, so 0 cannot be told apart
   // from a missing device key.
   protected int deviceKey;

   /**
    * The VM reference.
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
      this.vm = value;
   }

   /**
    * The key of the pertinent device for the VM.
    * 
    * @return
    *     possible object is
    *     {@link Integer }
    *     
    */
   public int getDeviceKey() {
      return deviceKey;
   }

   /**
    * Sets the value of the deviceKey property.
    * 
    * @param value
    *     allowed object is
    *     {@link Integer }
    *     
    */
   public void setDeviceKey(int value) {
      this.deviceKey = value;
   }

}
