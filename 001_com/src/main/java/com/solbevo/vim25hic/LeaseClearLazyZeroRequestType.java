package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LeaseClearLazyZeroRequestType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="LeaseClearLazyZeroRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/>
 *         &lt;element name="startBlock" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="numBlocks" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="fillZero" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "LeaseClearLazyZeroRequestType",
   propOrder = {"_this", "startBlock", "numBlocks", "fillZero"})
public class LeaseClearLazyZeroRequestType implements java.io.Serializable {

   // Elements are written in propOrder order: _this, startBlock, numBlocks, fillZero. Reordering
   // the fields alone does not change this.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;
   // Primitive longs default to 0 and are always written; there is no unset state.
   protected long startBlock;
   // Taken as given with no range check, so a count of 0 or below is passed to the call unchanged.
   protected long numBlocks;
   // Defaults to false, so an unset flag is sent as false.
   protected boolean fillZero;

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
    * Gets the value of the startBlock property.
    *
    */
   public long getStartBlock() {
      return startBlock;
    }

   /**
    * Sets the value of the startBlock property.
    *
    */
   public void setStartBlock(long value) {
      this.startBlock = value;
    }

   /**
    * Gets the value of the numBlocks property.
    *
    */
   public long getNumBlocks() {
      return numBlocks;
    }

   /**
    * Sets the value of the numBlocks property.
    *
    */
   public void setNumBlocks(long value) {
      this.numBlocks = value;
    }

   /**
    * Gets the value of the fillZero property.
    *
    */
   public boolean isFillZero() {
      return fillZero;
    }

   /**
    * Sets the value of the fillZero property.
    *
    */
   public void setFillZero(boolean value) {
      this.fillZero = value;
    }
}
