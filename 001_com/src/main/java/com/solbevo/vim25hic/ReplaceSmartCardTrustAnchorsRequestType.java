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
 * Java class for ReplaceSmartCardTrustAnchorsRequestType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="ReplaceSmartCardTrustAnchorsRequestType"&gt;
 * &lt;complexContent&gt;
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 * &lt;sequence&gt;
 * &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/&gt;
 * &lt;element name="certs" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/&gt;
 * &lt;/sequence&gt;
 * &lt;/restriction&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplaceSmartCardTrustAnchorsRequestType", propOrder = {
    "_this", "certs" })
public class ReplaceSmartCardTrustAnchorsRequestType implements Serializable {

   // Marshalled as "_this" from the field name. Required only in the schema; null is not refused.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;
   // Optional (minOccurs 0), so it has no required flag. Zero entries marshal as no certs element
   // at all.
   protected List<String>           certs;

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
    * Gets the value of the certs property.
    *
    * <p>
    * This accessor method returns a reference to the live list, not a snapshot.
    * Therefore any modification you make to the returned list will be present
    * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
    * for the certs property.
    *
    * <p>
    * For example, to add a new item, do as follows:
    *
    * <pre>
    * getCerts().add(newItem);
    * </pre>
    *
    *
    * <p>
    * Objects of the following type(s) are allowed in the list {@link String }
    *
    *
    */
   public List<String> getCerts() {
      // An absent certs element and an empty one both come back as an empty list, because the
      // getter creates one when the field is null.
      if (certs == null) {
         certs = new ArrayList<String>();
      }
      return this.certs;
   }

}
