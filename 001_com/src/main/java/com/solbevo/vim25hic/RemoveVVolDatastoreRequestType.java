package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RemoveVVolDatastoreRequestType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="RemoveVVolDatastoreRequestType"&gt;
 * &lt;complexContent&gt;
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 * &lt;sequence&gt;
 * &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/&gt;
 * &lt;element name="ds" type="{urn:internalvim25}ManagedObjectReference"/&gt;
 * &lt;element name="host" type="{urn:internalvim25}ManagedObjectReference"
 * maxOccurs="unbounded"/&gt;
 * &lt;/sequence&gt;
 * &lt;/restriction&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveVVolDatastoreRequestType", propOrder = { "_this", "ds",
    "host" })
public class RemoveVVolDatastoreRequestType implements Serializable {

   // Field access takes the XML element name from the field, so this field is sent as "_this".
   // Renaming the field changes the wire name unless a name is given in this annotation, and
   // propOrder must be updated to match.
   @XmlElement(required = true)
   protected ManagedObjectReference      _this;
   // Required only in the schema sense. Nothing in this class rejects a null ds.
   @XmlElement(required = true)
   protected ManagedObjectReference      ds;
   // The schema wants at least one host, but an empty list marshals with no host element and
   // nothing here stops that.
   @XmlElement(required = true)
   protected List<ManagedObjectReference> host;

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
    * Gets the value of the ds property.
    *
    * @return possible object is {@link ManagedObjectReference }
    *
    */
   public ManagedObjectReference getDs() {
      return ds;
   }

   /**
    * Sets the value of the ds property.
    *
    * @param value
    *           allowed object is {@link ManagedObjectReference }
    *
    */
   public void setDs(ManagedObjectReference value) {
      this.ds = value;
   }

   /**
    * Gets the value of the host property.
    *
    * <p>
    * This accessor method returns a reference to the live list, not a snapshot.
    * Therefore any modification you make to the returned list will be present
    * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
    * for the host property.
    *
    * <p>
    * For example, to add a new item, do as follows:
    *
    * <pre>
    * getHost().add(newItem);
    * </pre>
    *
    *
    * <p>
    * Objects of the following type(s) are allowed in the list
    * {@link ManagedObjectReference }
    *
    *
    */
   public List<ManagedObjectReference> getHost() {
      // The list is created on first access, so this getter never returns null and callers can add
      // to it directly.
      if (host == null) {
         host = new ArrayList<ManagedObjectReference>();
      }
      return this.host;
   }

}
