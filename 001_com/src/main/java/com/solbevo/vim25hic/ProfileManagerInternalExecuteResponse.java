package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:hic_vim25}ProfileExecuteResult"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "returnval" })
@XmlRootElement(name = "ProfileManagerInternalExecuteResponse")
public class ProfileManagerInternalExecuteResponse implements Serializable {

    // The empty type name together with XmlRootElement makes this class the root element
    // ProfileManagerInternalExecuteResponse, holding one required returnval.
    @XmlElement(required = true)
    protected ProfileExecuteResult returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return possible object is {@link ProfileExecuteResult }
     * 
     */
    public ProfileExecuteResult getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *            allowed object is {@link ProfileExecuteResult }
     * 
     */
    public void setReturnval(ProfileExecuteResult value) {
        // Null leaves returnval out of the XML even though the schema requires it.
        this.returnval = value;
    }

}
