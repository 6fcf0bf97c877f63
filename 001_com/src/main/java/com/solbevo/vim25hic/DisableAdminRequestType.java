/*
 * Request payload for the XML type DisableAdminRequestType, carrying one managed object reference
 * that JAXB binds through the field, not through the accessors.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DisableAdminRequestType",
   propOrder = {"_this"}
)
public class DisableAdminRequestType implements Serializable {
   // The element takes the field name _this and is required only in the schema.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }
}
