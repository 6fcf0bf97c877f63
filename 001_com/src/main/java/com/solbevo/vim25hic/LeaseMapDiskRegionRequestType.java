package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LeaseMapDiskRegionRequestType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="LeaseMapDiskRegionRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/>
 *         &lt;element name="mapStart" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="mapLength" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "LeaseMapDiskRegionRequestType",
   propOrder = {"_this", "mapStart", "mapLength"})
public class LeaseMapDiskRegionRequestType implements java.io.Serializable {

   // Kept as _this so the element name matches the schema; the accessors drop the underscore.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;
   // Defaults to 0 and is always sent. No bounds are checked here: any long, including a negative
   // one, is stored and sent.
   protected long mapStart;
   // The wire order is _this, mapStart, mapLength, as set by propOrder.
   protected long mapLength;

   /**
    * Gets the value of the this property.
    *
    * @return possible object is {@link ManagedObjectReference }
    */
   public ManagedObjectReference getThis() {
      return _this;
    }

   /**
    * Sets the value of the this property.
    *
    * @param value allowed object is {@link ManagedObjectReference }
    */
   public void setThis(ManagedObjectReference value) {
      this._this = value;
    }

   /**
    * Gets the value of the mapStart property.
    *
    */
   public long getMapStart() {
      return mapStart;
    }

   /**
    * Sets the value of the mapStart property.
    *
    */
   public void setMapStart(long value) {
      this.mapStart = value;
    }

   /**
    * Gets the value of the mapLength property.
    *
    */
   public long getMapLength() {
      return mapLength;
    }

   /**
    * Sets the value of the mapLength property.
    *
    */
   public void setMapLength(long value) {
      this.mapLength = value;
    }
}
