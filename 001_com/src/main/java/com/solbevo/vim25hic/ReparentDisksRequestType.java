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
 * Java class for ReparentDisksRequestType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="ReparentDisksRequestType"&gt;
 * &lt;complexContent&gt;
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 * &lt;sequence&gt;
 * &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/&gt;
 * &lt;element name="reparentSpec" type="{urn:internalvim25}VirtualDiskManagerReparentSpec" maxOccurs="unbounded"/&gt;
 * &lt;/sequence&gt;
 * &lt;/restriction&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReparentDisksRequestType", propOrder = { "_this",
    "reparentSpec" })
public class ReparentDisksRequestType implements Serializable {

   // Field access makes this the "_this" element. Renaming it means changing propOrder too, or the
   // JAXB context will not build.
   @XmlElement(required = true)
   protected ManagedObjectReference               _this;
   // Declared required with unbounded occurrences. An empty list still marshals with no
   // reparentSpec element, since no size check is made here.
   @XmlElement(required = true)
   protected List<VirtualDiskManagerReparentSpec> reparentSpec;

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
    * Gets the value of the reparentSpec property.
    *
    * <p>
    * This accessor method returns a reference to the live list, not a snapshot.
    * Therefore any modification you make to the returned list will be present
    * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
    * for the reparentSpec property.
    *
    * <p>
    * For example, to add a new item, do as follows:
    *
    * <pre>
    * getReparentSpec().add(newItem);
    * </pre>
    *
    *
    * <p>
    * Objects of the following type(s) are allowed in the list
    * {@link VirtualDiskManagerReparentSpec }
    *
    *
    */
   public List<VirtualDiskManagerReparentSpec> getReparentSpec() {
      // Lazy creation means the getter never returns null. This list is the only way to supply
      // specs, since there is no setter.
      if (reparentSpec == null) {
         reparentSpec = new ArrayList<VirtualDiskManagerReparentSpec>();
      }
      return this.reparentSpec;
   }

}
