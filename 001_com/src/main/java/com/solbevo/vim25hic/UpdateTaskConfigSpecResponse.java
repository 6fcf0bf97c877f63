package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * <p>Java class for anonymous complex type.
 * *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:hic}HostProfileManagerConfigTaskList"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "returnval" })
@XmlRootElement(name = "UpdateTaskConfigSpecResponse")
public class UpdateTaskConfigSpecResponse implements Serializable {

    // Matched by the root element name UpdateTaskConfigSpecResponse; the single returnval child is
    // required by the schema, yet nothing here stops it being null.
    @XmlElement(required = true)
    protected HostProfileManagerConfigTaskList returnval;

    /**
     * Gets the value of the returnval property.
     * @return possible object is{@link HostProfileManagerConfigTaskList }
     */
    public HostProfileManagerConfigTaskList getReturnval() {
        // Returns the object held, not a copy, so changes made through it alter this response.
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * @param value allowed object is{@link HostProfileManagerConfigTaskList }
     */
    public void setReturnval(HostProfileManagerConfigTaskList value) {
        this.returnval = value;
    }
}
