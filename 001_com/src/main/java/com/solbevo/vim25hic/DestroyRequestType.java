/*
 * Request payload for the XML type DestroyRequestType, carrying one managed object reference
 * element. Field access means JAXB reads the field and bypasses getThis and setThis.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DestroyRequestType",
   propOrder = {"_this"}
)
public class DestroyRequestType implements Serializable {
   // The element name defaults to the field name, _this.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }
}
