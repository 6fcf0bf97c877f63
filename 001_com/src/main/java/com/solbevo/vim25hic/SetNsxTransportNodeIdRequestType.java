/*
 * JAXB bean for SetNsxTransportNodeIdRequestType with two required child elements, _this then id,
 * in that order; both accessor pairs simply read and write their fields with no checks.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "SetNsxTransportNodeIdRequestType",
   propOrder = {"_this", "id"}
)
public class SetNsxTransportNodeIdRequestType implements Serializable {
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference _this;
   // Required in the schema only; setId accepts null or an empty string unchanged.
   @XmlElement(
      required = true
   )
   protected String id;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }

   public String getId() {
      return this.id;
   }

   public void setId(String value) {
      this.id = value;
   }
}
