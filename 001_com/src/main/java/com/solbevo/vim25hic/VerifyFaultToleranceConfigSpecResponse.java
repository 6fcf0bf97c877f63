package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:internalvim25}ClusterComputeResourceFtConfigSpecVerificationResult" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "VerifyFaultToleranceConfigSpecResponse")
public class VerifyFaultToleranceConfigSpecResponse
    implements Serializable
{

    // Unlike most fields in this package, returnval has minOccurs 0 and no required flag. A
    // response without the element unmarshals with this field null.
    protected ClusterComputeResourceFtConfigSpecVerificationResult returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link ClusterComputeResourceFtConfigSpecVerificationResult }
     *     
     */
    public ClusterComputeResourceFtConfigSpecVerificationResult getReturnval() {
        // May return null, so callers must handle a missing result before using it.
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link ClusterComputeResourceFtConfigSpecVerificationResult }
     *     
     */
    public void setReturnval(ClusterComputeResourceFtConfigSpecVerificationResult value) {
        this.returnval = value;
    }

}
