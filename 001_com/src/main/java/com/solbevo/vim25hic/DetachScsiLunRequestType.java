/*
 * Request payload for the XML type DetachScsiLunRequestType, carrying a managed object reference
 * and a LUN identifier string. The propOrder keeps _this ahead of lunUuid in marshalled XML.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DetachScsiLunRequestType",
   propOrder = {"_this", "lunUuid"}
)
public class DetachScsiLunRequestType implements Serializable {
   // Both elements are required in the schema, but neither setter checks for null.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;
   // Stored as given, with no format check on the string.
   @XmlElement(required = true)
   protected String lunUuid;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }

   public String getLunUuid() {
      return this.lunUuid;
   }

   public void setLunUuid(String value) {
      this.lunUuid = value;
   }
}
