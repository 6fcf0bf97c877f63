/*
 * Request payload for the XML type destroyVchaRequestType, whose name begins in lower case, unlike
 * the class name. It holds one managed object reference bound from the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "destroyVchaRequestType",
   propOrder = {"_this"}
)
public class DestroyVchaRequestType implements Serializable {
   // The required flag affects the schema only; nothing here rejects a null value.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }
}
