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
 * Java class for ReplaceEmbeddedFilePathsRequestType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="ReplaceEmbeddedFilePathsRequestType"&gt;
 * &lt;complexContent&gt;
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 * &lt;sequence&gt;
 * &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/&gt;
 * &lt;element name="mountPathMapping" type="{urn:internalvim25}KeyValue" maxOccurs="unbounded"/&gt;
 * &lt;/sequence&gt;
 * &lt;/restriction&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplaceEmbeddedFilePathsRequestType", propOrder = { "_this",
    "mountPathMapping" })
public class ReplaceEmbeddedFilePathsRequestType implements Serializable {

   // Sent as "_this" because the element name comes from the field. Keep the field name and
   // propOrder in step.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;
   // The schema expects at least one KeyValue mapping. An empty list marshals no mountPathMapping
   // element, and duplicate keys are not detected here.
   @XmlElement(required = true)
   protected List<KeyValue>         mountPathMapping;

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
    * Gets the value of the mountPathMapping property.
    *
    * <p>
    * This accessor method returns a reference to the live list, not a snapshot.
    * Therefore any modification you make to the returned list will be present
    * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
    * for the mountPathMapping property.
    *
    * <p>
    * For example, to add a new item, do as follows:
    *
    * <pre>
    * getMountPathMapping().add(newItem);
    * </pre>
    *
    *
    * <p>
    * Objects of the following type(s) are allowed in the list {@link KeyValue }
    *
    *
    */
   public List<KeyValue> getMountPathMapping() {
      // The list is built on first access, so callers always get a list and never null. Edits to
      // it change this request directly.
      if (mountPathMapping == null) {
         mountPathMapping = new ArrayList<KeyValue>();
      }
      return this.mountPathMapping;
   }

}
