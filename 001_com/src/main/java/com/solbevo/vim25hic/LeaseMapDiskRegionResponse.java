package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:internalvim25}HostDiskBlockInfo"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "",
   propOrder = {"returnval"})
@XmlRootElement(name = "LeaseMapDiskRegionResponse")
public class LeaseMapDiskRegionResponse implements java.io.Serializable {

   // Required in the schema, but it may still be null after unmarshalling a reply that lacks it.
   // The root name LeaseMapDiskRegionResponse has no underscore.
   @XmlElement(required = true)
   protected HostDiskBlockInfo returnval;

   /**
    * Gets the value of the returnval property.
    *
    * @return possible object is {@link HostDiskBlockInfo }
    */
   public HostDiskBlockInfo getReturnval() {
      return returnval;
    }

   /**
    * Sets the value of the returnval property.
    *
    * @param value allowed object is {@link HostDiskBlockInfo }
    */
   public void setReturnval(HostDiskBlockInfo value) {
      // Stores the reference as given.
      this.returnval = value;
    }
}
