/*
 * Request payload for the XML type DestroyViewRequestType, carrying a single managed object
 * reference that JAXB reads and writes through the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DestroyViewRequestType",
   propOrder = {"_this"}
)
public class DestroyViewRequestType implements Serializable {
   // The element is named _this after the field; setThis accepts null.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }
}
