/*
 * JAXB bean for SetRegistryValueInGuestRequestType, whose four elements are written in the order
 * _this, vm, auth, value. All four are marked required, but the setters store whatever they are
 * given, null included, so a caller must fill every field before marshalling.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "SetRegistryValueInGuestRequestType",
   propOrder = {"_this", "vm", "auth", "value"}
)
public class SetRegistryValueInGuestRequestType implements Serializable {
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference _this;
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference vm;
   @XmlElement(
      required = true
   )
   protected GuestAuthentication auth;
   // Holds a GuestRegValueSpec object, not a plain string, so the nested bean is marshalled as
   // child content of the value element.
   @XmlElement(
      required = true
   )
   protected GuestRegValueSpec value;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }

   public ManagedObjectReference getVm() {
      return this.vm;
   }

   public void setVm(ManagedObjectReference value) {
      this.vm = value;
   }

   public GuestAuthentication getAuth() {
      return this.auth;
   }

   public void setAuth(GuestAuthentication value) {
      this.auth = value;
   }

   public GuestRegValueSpec getValue() {
      return this.value;
   }

   public void setValue(GuestRegValueSpec value) {
      this.value = value;
   }
}
