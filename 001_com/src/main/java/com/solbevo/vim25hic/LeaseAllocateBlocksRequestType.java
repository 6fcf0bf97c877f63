package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LeaseAllocateBlocksRequestType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="LeaseAllocateBlocksRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/>
 *         &lt;element name="startBlock" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="numBlocks" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="assureValid" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "LeaseAllocateBlocksRequestType",
   propOrder = {"_this", "startBlock", "numBlocks", "assureValid"})
public class LeaseAllocateBlocksRequestType implements java.io.Serializable {

   // _this keeps the element name on the wire. The other three fields are primitives, so they are
   // always written and never omitted.
   @XmlElement(required = true)
   protected ManagedObjectReference _this;
   // Defaults to 0, so a request built without setting it still sends 0 for startBlock.
   protected long startBlock;
   // No check is made here on sign or size. For example, startBlock 100 and numBlocks 8 are sent
   // as given, and negative values pass through unchanged.
   protected long numBlocks;
   // Defaults to false, so leaving it unset sends false rather than omitting the element.
   protected boolean assureValid;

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
    * Gets the value of the assureValid property.
    *
    */
   public boolean isAssureValid() {
      return assureValid;
    }

   /**
    * Sets the value of the assureValid property.
    *
    */
   public void setAssureValid(boolean value) {
      this.assureValid = value;
    }
}
