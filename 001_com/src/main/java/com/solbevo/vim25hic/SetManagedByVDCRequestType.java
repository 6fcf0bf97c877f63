/*
 * JAXB bean for SetManagedByVDCRequestType, written as _this, cluster, status in propOrder
 * sequence; the accessors only store and return values, with no checks.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "SetManagedByVDCRequestType",
   propOrder = {"_this", "cluster", "status"}
)
public class SetManagedByVDCRequestType implements Serializable {
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference _this;
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference cluster;
   // A primitive boolean: it starts as false and is always marshalled, so the XML cannot express
   // an unset status, and a fresh request sends false.
   protected boolean status;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }

   public ManagedObjectReference getCluster() {
      return this.cluster;
   }

   public void setCluster(ManagedObjectReference value) {
      this.cluster = value;
   }

   public boolean isStatus() {
      return this.status;
   }

   public void setStatus(boolean value) {
      this.status = value;
   }
}
