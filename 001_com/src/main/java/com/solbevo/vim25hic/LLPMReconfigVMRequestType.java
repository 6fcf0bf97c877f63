package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LLPMReconfigVMRequestType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="LLPMReconfigVMRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/>
 *         &lt;element name="configSpec" type="{urn:internalvim25}VirtualMachineConfigSpec"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "LLPMReconfigVMRequestType",
   propOrder = {"_this", "configSpec"})
public class LLPMReconfigVMRequestType implements java.io.Serializable {

   // The field is named _this so that the element on the wire is _this, as the schema sequence
   // requires. getThis and setThis give it a usable Java name.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;
   // Both fields are required by the schema and are written in propOrder order. Nothing here
   // checks that either is set before sending.
   @XmlElement(required = true)
   protected VirtualMachineConfigSpec configSpec;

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
    * Gets the value of the configSpec property.
    *
    * @return possible object is {@link VirtualMachineConfigSpec }
    */
   public VirtualMachineConfigSpec getConfigSpec() {
      return configSpec;
   }

   /**
    * Sets the value of the configSpec property.
    *
    * @param value allowed object is {@link VirtualMachineConfigSpec }
    */
   public void setConfigSpec(VirtualMachineConfigSpec value) {
      this.configSpec = value;
   }
}
