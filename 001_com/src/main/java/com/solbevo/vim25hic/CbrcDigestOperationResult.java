package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base digest result encapsulation.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CbrcDigestOperationResult", propOrder = {
    "spec",
    "fault"
})
@XmlSeeAlso({
    // These subclasses are listed so JAXB binds them with this base type; a new result subclass
    // must be added here or it is not recognised when sent as this type.
    CbrcDigestInfoResult.class,
    CbrcDigestRuntimeInfoResult.class,
    CbrcDigestConfigureResult.class,
    CbrcDigestRecomputeResult.class
})
public class CbrcDigestOperationResult
   extends DynamicData
   implements Serializable
{

   @XmlElement(required = true)
   protected CbrcDeviceSpec spec;
   // Optional, so null when no fault is reported; spec stays mandatory either way.
   protected LocalizedMethodFault fault;

   /**
    * Device specification.
    * 
    * @return
    *     possible object is
    *     {@link CbrcDeviceSpec }
    *     
    */
   public CbrcDeviceSpec getSpec() {
      return spec;
   }

   /**
    * Sets the value of the spec property.
    * 
    * @param value
    *     allowed object is
    *     {@link CbrcDeviceSpec }
    *     
    */
   public void setSpec(CbrcDeviceSpec value) {
      this.spec = value;
   }

   /**
    * Fault description, if any.
    * 
    * @return
    *     possible object is
    *     {@link LocalizedMethodFault }
    *     
    */
   public LocalizedMethodFault getFault() {
      return fault;
   }

   /**
    * Sets the value of the fault property.
    * 
    * @param value
    *     allowed object is
    *     {@link LocalizedMethodFault }
    *     
    */
   public void setFault(LocalizedMethodFault value) {
      this.fault = value;
   }

}
