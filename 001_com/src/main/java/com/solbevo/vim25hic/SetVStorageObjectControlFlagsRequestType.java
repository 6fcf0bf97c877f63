/*
 * JAXB bean for SetVStorageObjectControlFlagsRequestType, written as _this, id, datastore, then
 * any number of controlFlags elements. The three single fields have plain setters; the flag list
 * has none and is changed only through the live list its getter returns.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "SetVStorageObjectControlFlagsRequestType",
   propOrder = {"_this", "id", "datastore", "controlFlags"}
)
public class SetVStorageObjectControlFlagsRequestType implements Serializable {
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference _this;
   @XmlElement(
      required = true
   )
   protected ID id;
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference datastore;
   // Repeated element: each string in the list becomes its own controlFlags element, and a null or
   // empty list writes none.
   protected List<String> controlFlags;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }

   public ID getId() {
      return this.id;
   }

   public void setId(ID value) {
      this.id = value;
   }

   public ManagedObjectReference getDatastore() {
      return this.datastore;
   }

   public void setDatastore(ManagedObjectReference value) {
      this.datastore = value;
   }

   // Creates the list on first call, so it never returns null; callers add flags to the returned
   // list, because edits to it change what is marshalled.
   public List<String> getControlFlags() {
      if (this.controlFlags == null) {
         this.controlFlags = new ArrayList();
      }

      return this.controlFlags;
   }
}
