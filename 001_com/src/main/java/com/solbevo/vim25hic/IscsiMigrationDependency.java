package com.solbevo.vim25hic;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IscsiMigrationDependency complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="IscsiMigrationDependency">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="migrationAllowed" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="disallowReason" type="{urn:internalvim25}IscsiStatus" minOccurs="0"/>
 *         &lt;element name="dependency" type="{urn:internalvim25}IscsiDependencyEntity" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "IscsiMigrationDependency",
   propOrder = {"migrationAllowed", "disallowReason", "dependency"})
public class IscsiMigrationDependency extends DynamicData implements java.io.Serializable {

   // Primitive, so it defaults to false and is always written. Unlike disallowReason, it can never
   // be left out of the output.
   protected boolean migrationAllowed;
   // Optional in the schema. When this is null the element is simply omitted on output.
   protected com.solbevo.vim25hic.IscsiStatus disallowReason;
   protected List<com.solbevo.vim25hic.IscsiDependencyEntity> dependency;

   /**
    * Gets the value of the migrationAllowed property.
    *
    * @return possible object is {@link Boolean }
    */
   public boolean isMigrationAllowed() {
      return migrationAllowed;
   }

   /**
    * Sets the value of the migrationAllowed property.
    *
    * @param value allowed object is {@link Boolean }
    * @see #isMigrationAllowed()
    */
   public void setMigrationAllowed(boolean value) {
      this.migrationAllowed = value;
   }

   /**
    * Gets the value of the disallowReason property.
    *
    * @return possible object is {@link IscsiStatus }
    */
   public com.solbevo.vim25hic.IscsiStatus getDisallowReason() {
      return disallowReason;
   }

   /**
    * Sets the value of the disallowReason property.
    *
    * @param value allowed object is {@link IscsiStatus }
    * @see #getDisallowReason()
    */
   public void setDisallowReason(com.solbevo.vim25hic.IscsiStatus value) {
      this.disallowReason = value;
   }

   /**
    * Gets the value of the dependency property.
    *
    * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any
    * modification you make to the returned list will be present inside the JAXB object. This is why
    * there is not a <CODE>set</CODE> method for the dependency property.
    *
    * <p>For example, to add a new item, do as follows:
    *
    * <pre>
    *    getDependency().add(newItem);
    * </pre>
    *
    * <p>Objects of the following type(s) are allowed in the list {@link IscsiDependencyEntity }
    */
   public List<com.solbevo.vim25hic.IscsiDependencyEntity> getDependency() {
      // Created on first access, so callers never see null. An empty list writes no dependency
      // elements, exactly like a list that was never touched.
      if (dependency == null) {
         dependency = new ArrayList<com.solbevo.vim25hic.IscsiDependencyEntity>();
      }
      // Returns the held list itself, not a copy, so edits made by the caller change this object.
      return this.dependency;
   }
}
