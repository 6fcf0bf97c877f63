package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "LicenseAssignmentManagerFeatureLicenseAvailability",
   propOrder = {"entityFeature", "licensed"})
public class LicenseAssignmentManagerFeatureLicenseAvailability extends DynamicData
      implements java.io.Serializable {

   // Held by reference, so later changes to the pair object show through here.
   @XmlElement(required = true)
   protected LicenseAssignmentManagerEntityFeaturePair entityFeature;

   // Primitive, so it defaults to false and is always written. An unset value is sent as false.
   protected boolean licensed;

   /**
    * Gets the value of the entityFeature property.
    *
    * @return possible object is {@link LicenseAssignmentManagerEntityFeaturePair }
    */
   public LicenseAssignmentManagerEntityFeaturePair getEntityFeature() {
      return entityFeature;
   }

   /**
    * Sets the value of the entityFeature property.
    *
    * @param value allowed object is {@link LicenseAssignmentManagerEntityFeaturePair }
    */
   public void setEntityFeature(LicenseAssignmentManagerEntityFeaturePair value) {
      this.entityFeature = value;
   }

   /**
    * Gets the value of the licensed property.
    *
    */
   public boolean isLicensed() {
      return licensed;
   }

   /**
    * Sets the value of the licensed property.
    *
    */
   public void setLicensed(boolean value) {
      this.licensed = value;
   }
}
