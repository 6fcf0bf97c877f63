package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *  
 *                 This spec contains the uplinkPortKey whose resource allocation is to be changed followed by the resource configuration
 *                 for each resource pool.
 *             
 * 
 * <p>Java class for UplinkPortResourceSpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UplinkPortResourceSpec"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:hic}DynamicData"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="uplinkPortKey" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="configSpec" type="{urn:hic}DVSNetworkResourcePoolConfigSpec" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UplinkPortResourceSpec", propOrder = {
    "uplinkPortKey",
    "configSpec"
})
public class UplinkPortResourceSpec
    extends DynamicData
    implements Serializable
{

    // Required key of the uplink port that the configSpec entries apply to. A null value omits an
    // element the schema demands.
    @XmlElement(required = true)
    protected String uplinkPortKey;
    // The schema wants at least one entry, but an empty list marshals with no configSpec element.
    // As an extension of DynamicData, the base type's elements are written before these two.
    @XmlElement(required = true)
    protected List<DVSNetworkResourcePoolConfigSpec> configSpec;

    /**
     * Gets the value of the uplinkPortKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUplinkPortKey() {
        return uplinkPortKey;
    }

    /**
     * Sets the value of the uplinkPortKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUplinkPortKey(String value) {
        this.uplinkPortKey = value;
    }

    /**
     * Gets the value of the configSpec property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the configSpec property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getConfigSpec().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DVSNetworkResourcePoolConfigSpec }
     * 
     * 
     */
    public List<DVSNetworkResourcePoolConfigSpec> getConfigSpec() {
        // Created on first access, so the getter never returns null. An absent configSpec element
        // and an empty list therefore look the same.
        if (configSpec == null) {
            configSpec = new ArrayList<DVSNetworkResourcePoolConfigSpec>();
        }
        // This is the field itself, not a copy, so additions made through it go straight into this
        // spec.
        return this.configSpec;
    }

}
