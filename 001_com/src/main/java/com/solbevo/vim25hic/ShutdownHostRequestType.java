/*
 * JAXB bean ShutdownHostRequestType, written as _this then force; the accessors only read and
 * write the fields.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "ShutdownHostRequestType",
   propOrder = {"_this", "force"}
)
public class ShutdownHostRequestType implements Serializable {
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference _this;
   // A primitive boolean, so force is always marshalled and defaults to false when setForce is
   // never called.
   protected boolean force;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }

   public boolean isForce() {
      return this.force;
   }

   public void setForce(boolean value) {
      this.force = value;
   }
}
