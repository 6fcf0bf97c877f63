package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "LicenseAssignmentManagerEntityFeaturePair",
   propOrder = {"entityId", "feature"})
public class LicenseAssignmentManagerEntityFeaturePair extends DynamicData
      implements java.io.Serializable {

   // Both strings are required by the schema, yet the setters accept null. On input, JAXB leaves a
   // missing one null.
   @XmlElement(required = true)
   protected String entityId;

   // Written after entityId, as propOrder sets.
   @XmlElement(required = true)
   protected String feature;

   /**
    * Gets the value of the entityId property.
    *
    * @return possible object is {@link String }
    */
   public String getEntityId() {
      return entityId;
   }

   /**
    * Sets the value of the entityId property.
    *
    * @param value allowed object is {@link String }
    */
   public void setEntityId(String value) {
      this.entityId = value;
   }

   /**
    * Gets the value of the feature property.
    *
    * @return possible object is {@link String }
    */
   public String getFeature() {
      return feature;
   }

   /**
    * Sets the value of the feature property.
    *
    * @param value allowed object is {@link String }
    */
   public void setFeature(String value) {
      this.feature = value;
   }
}
