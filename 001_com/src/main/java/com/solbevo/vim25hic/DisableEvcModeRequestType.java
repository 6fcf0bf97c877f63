/*
 * Request payload for the XML type DisableEvcModeRequestType, holding one managed object reference
 * that JAXB reads and writes directly through the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DisableEvcModeRequestType",
   propOrder = {"_this"}
)
public class DisableEvcModeRequestType implements Serializable {
   // Required in the schema; setThis accepts null without checking.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }
}
