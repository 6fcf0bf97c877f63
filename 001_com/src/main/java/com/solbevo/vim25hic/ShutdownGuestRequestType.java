/*
 * JAXB bean ShutdownGuestRequestType with a single required _this reference; its accessors store
 * and return it without checks, null included.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "ShutdownGuestRequestType",
   propOrder = {"_this"}
)
public class ShutdownGuestRequestType implements Serializable {
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference _this;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }
}
