package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileHostProfileEngineDvPortgroupInfo complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileHostProfileEngineDvPortgroupInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="config" type="{urn:vim25}DVPortgroupConfigInfo" minOccurs="0"/>
 *         &lt;element name="portKeys" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileHostProfileEngineDvPortgroupInfo", propOrder = {
        "config", "portKeys" })
public class ProfileHostProfileEngineDvPortgroupInfo extends DynamicData
        implements Serializable {

    // config is optional, and a null value is left out of the XML.
    protected DVPortgroupConfigInfo config;
    // Port keys are plain strings, zero or more, written in list order after config.
    protected List<String> portKeys;

    /**
     * Gets the value of the config property.
     * 
     * @return possible object is {@link DVPortgroupConfigInfo }
     * 
     */
    public DVPortgroupConfigInfo getConfig() {
        return config;
    }

    /**
     * Sets the value of the config property.
     * 
     * @param value
     *            allowed object is {@link DVPortgroupConfigInfo }
     * 
     */
    public void setConfig(DVPortgroupConfigInfo value) {
        // Passing null clears config, so the next marshal omits it.
        this.config = value;
    }

    /**
     * Gets the value of the portKeys property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the portKeys property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getPortKeys().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getPortKeys() {
        // The field stays null until this getter runs. Null and empty both mean no portKeys
        // elements.
        if (portKeys == null) {
            portKeys = new ArrayList<String>();
        }
        return this.portKeys;
    }

}
