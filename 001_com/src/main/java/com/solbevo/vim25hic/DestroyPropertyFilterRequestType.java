/*
 * Request payload for the XML type DestroyPropertyFilterRequestType, holding one managed object
 * reference that JAXB binds directly from the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DestroyPropertyFilterRequestType",
   propOrder = {"_this"}
)
public class DestroyPropertyFilterRequestType implements Serializable {
   // Marked required only for the schema; setThis stores null without any check.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }
}
