/*
 * JAXB bean for SetLicenseEditionRequestType, written in the order _this, host, featureKey; its
 * accessors only copy values in and out of the fields, without validation.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "SetLicenseEditionRequestType",
   propOrder = {"_this", "host", "featureKey"}
)
public class SetLicenseEditionRequestType implements Serializable {
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference _this;
   // host and featureKey are not marked required, so when either is null JAXB omits its element
   // rather than writing an empty one.
   protected ManagedObjectReference host;
   protected String featureKey;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }

   public ManagedObjectReference getHost() {
      return this.host;
   }

   public void setHost(ManagedObjectReference value) {
      this.host = value;
   }

   public String getFeatureKey() {
      return this.featureKey;
   }

   public void setFeatureKey(String value) {
      this.featureKey = value;
   }
}
