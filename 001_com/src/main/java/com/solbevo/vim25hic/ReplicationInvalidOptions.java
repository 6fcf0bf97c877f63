package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ReplicationInvalidOptions complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="ReplicationInvalidOptions"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:internalvim25}ReplicationFault"&gt;
 * &lt;sequence&gt;
 * &lt;element name="options" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 * &lt;element name="entity" type="{urn:internalvim25}ManagedObjectReference" minOccurs="0"/&gt;
 * &lt;/sequence&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplicationInvalidOptions", propOrder = { "options", "entity" })
public class ReplicationInvalidOptions extends ReplicationFault implements
    Serializable {

   // The options element is required by the schema, while this class accepts null and empty text
   // alike.
   @XmlElement(required = true)
   protected String                 options;
   // Optional (minOccurs 0). It stays null when the fault names no entity, so readers must check
   // for null before use.
   protected ManagedObjectReference entity;

   /**
    * Gets the value of the options property.
    *
    * @return possible object is {@link String }
    *
    */
   public String getOptions() {
      return options;
   }

   /**
    * Sets the value of the options property.
    *
    * @param value
    *           allowed object is {@link String }
    *
    */
   public void setOptions(String value) {
      this.options = value;
   }

   /**
    * Gets the value of the entity property.
    *
    * @return possible object is {@link ManagedObjectReference }
    *
    */
   public ManagedObjectReference getEntity() {
      return entity;
   }

   /**
    * Sets the value of the entity property.
    *
    * @param value
    *           allowed object is {@link ManagedObjectReference }
    *
    */
   public void setEntity(ManagedObjectReference value) {
      // Stores the reference directly, without copying it.
      this.entity = value;
   }

}
