package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType&gt;
 * &lt;complexContent&gt;
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 * &lt;sequence&gt;
 * &lt;element name="returnval" type="{urn:internalvim25}ManagedObjectReference"/&gt;
 * &lt;/sequence&gt;
 * &lt;/restriction&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "returnval" })
@XmlRootElement(name = "ReplaceEmbeddedFilePaths_TaskResponse")
public class ReplaceEmbeddedFilePathsTaskResponse implements Serializable {

   // Root element name ReplaceEmbeddedFilePaths_TaskResponse includes the underscore. The required
   // returnval is not checked for null in this class.
   @XmlElement(required = true)
   protected ManagedObjectReference returnval;

   /**
    * Gets the value of the returnval property.
    *
    * @return possible object is {@link ManagedObjectReference }
    *
    */
   public ManagedObjectReference getReturnval() {
      return returnval;
   }

   /**
    * Sets the value of the returnval property.
    *
    * @param value
    *           allowed object is {@link ManagedObjectReference }
    *
    */
   public void setReturnval(ManagedObjectReference value) {
      // Holds the given reference itself, not a copy.
      this.returnval = value;
   }

}
