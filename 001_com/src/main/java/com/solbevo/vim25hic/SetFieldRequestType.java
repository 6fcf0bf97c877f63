/*
 * JAXB bean for the SetFieldRequestType schema type, whose four child elements are written in
 * propOrder sequence: _this, entity, key, value. Each getter and setter only reads or writes its
 * field, with no checks, so the required flags on _this, entity and value shape the schema but are
 * not enforced here.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "SetFieldRequestType",
   propOrder = {"_this", "entity", "key", "value"}
)
public class SetFieldRequestType implements Serializable {
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference _this;
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference entity;
   // A primitive int, so an unset key is still marshalled, as 0, instead of being left out.
   protected int key;
   @XmlElement(
      required = true
   )
   protected String value;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }

   public ManagedObjectReference getEntity() {
      return this.entity;
   }

   public void setEntity(ManagedObjectReference value) {
      this.entity = value;
   }

   public int getKey() {
      return this.key;
   }

   public void setKey(int value) {
      this.key = value;
   }

   public String getValue() {
      return this.value;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
