package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostNvmeDiscoverSpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="HostNvmeDiscoverSpec">
 *   <complexContent>
 *     <extension base="{urn:vim25}HostNvmeSpec">
 *       <sequence>
 *         <element name="autoConnect" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       </sequence>
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostNvmeDiscoverSpec", propOrder = {
    "autoConnect"
})
public class HostNvmeDiscoverSpec
    extends HostNvmeSpec
    implements Serializable
{

    // Null leaves autoConnect out of the XML. The inherited HostNvmeSpec elements are marshalled
    // before it, as the xs:extension order requires.
    protected Boolean autoConnect;

    /**
     * Gets the value of the autoConnect property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isAutoConnect() {
        // May be null, and unboxing it directly throws NullPointerException.
        return autoConnect;
    }

    /**
     * Sets the value of the autoConnect property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAutoConnect(Boolean value) {
        this.autoConnect = value;
    }

}
