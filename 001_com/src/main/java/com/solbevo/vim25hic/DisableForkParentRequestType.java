/*
 * Request payload for the XML type DisableForkParentRequestType, carrying one managed object
 * reference that JAXB binds from the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DisableForkParentRequestType",
   propOrder = {"_this"}
)
public class DisableForkParentRequestType implements Serializable {
   // The element is named _this after the field; null is stored without any check.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }
}
