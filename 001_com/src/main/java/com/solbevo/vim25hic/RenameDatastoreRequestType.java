package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RenameDatastoreRequestType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="RenameDatastoreRequestType"&gt;
 * &lt;complexContent&gt;
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 * &lt;sequence&gt;
 * &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/&gt;
 * &lt;element name="newName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 * &lt;/sequence&gt;
 * &lt;/restriction&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RenameDatastoreRequestType", propOrder = { "_this", "newName" })
public class RenameDatastoreRequestType implements Serializable {

   // Sent as the element "_this" because field access uses the field name. Keep it in step with
   // propOrder.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;
   // Required by the schema, yet this class accepts null or empty text without complaint. Any
   // check on the new name has to happen before the request is built.
   @XmlElement(required = true)
   protected String                 newName;

   /**
    * Gets the value of the this property.
    *
    * @return possible object is {@link ManagedObjectReference }
    *
    */
   public ManagedObjectReference getThis() {
      return _this;
   }

   /**
    * Sets the value of the this property.
    *
    * @param value
    *           allowed object is {@link ManagedObjectReference }
    *
    */
   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }

   /**
    * Gets the value of the newName property.
    *
    * @return possible object is {@link String }
    *
    */
   public String getNewName() {
      return newName;
   }

   /**
    * Sets the value of the newName property.
    *
    * @param value
    *           allowed object is {@link String }
    *
    */
   public void setNewName(String value) {
      // Stored as given, with no trimming or validation.
      this.newName = value;
   }

}
