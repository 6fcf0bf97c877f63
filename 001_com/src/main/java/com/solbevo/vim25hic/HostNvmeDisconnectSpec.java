package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostNvmeDisconnectSpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="HostNvmeDisconnectSpec">
 *   <complexContent>
 *     <extension base="{urn:vim25}DynamicData">
 *       <sequence>
 *         <element name="hbaName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="subnqn" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="controllerNumber" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *       </sequence>
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostNvmeDisconnectSpec", propOrder = {
    "hbaName",
    "subnqn",
    "controllerNumber"
})
public class HostNvmeDisconnectSpec
    extends DynamicData
    implements Serializable
{

    // Required by the schema, yet the setter accepts null and checks nothing.
    @XmlElement(required = true)
    protected String hbaName;
    // Optional; null means no subnqn element is sent.
    protected String subnqn;
    // Boxed so that an unset controller number stays null and is left out, instead of going out as
    // 0.
    protected Integer controllerNumber;

    /**
     * Gets the value of the hbaName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHbaName() {
        return hbaName;
    }

    /**
     * Sets the value of the hbaName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHbaName(String value) {
        this.hbaName = value;
    }

    /**
     * Gets the value of the subnqn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSubnqn() {
        return subnqn;
    }

    /**
     * Sets the value of the subnqn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSubnqn(String value) {
        this.subnqn = value;
    }

    /**
     * Gets the value of the controllerNumber property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getControllerNumber() {
        // Returns null when unset. Unboxing into int without a check throws NullPointerException.
        return controllerNumber;
    }

    /**
     * Sets the value of the controllerNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setControllerNumber(Integer value) {
        // Any Integer is stored as given, including negatives; no range is checked here.
        this.controllerNumber = value;
    }

}
