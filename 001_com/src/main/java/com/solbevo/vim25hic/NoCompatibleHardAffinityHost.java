package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NoCompatibleHardAffinityHost complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="NoCompatibleHardAffinityHost">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VmConfigFault">
 *       &lt;sequence>
 *         &lt;element name="vmName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoCompatibleHardAffinityHost", propOrder = {
    "vmName"
})
public class NoCompatibleHardAffinityHost
    extends VmConfigFault
    implements Serializable
{

    // Required by the schema, yet only a plain String field; nothing here checks it for null or
    // empty. The field name is the element name "vmName" and appears in propOrder.
    @XmlElement(required = true)
    protected String vmName;

    /**
     * Gets the value of the vmName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVmName() {
        return vmName;
    }

    /**
     * Sets the value of the vmName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVmName(String value) {
        // Stores the value unchanged, null included.
        this.vmName = value;
    }

}
