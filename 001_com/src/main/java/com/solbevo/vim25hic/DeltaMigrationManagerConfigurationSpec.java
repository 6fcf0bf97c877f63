package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DeltaMigrationManagerConfigurationSpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeltaMigrationManagerConfigurationSpec"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:vim25}DynamicData"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="vcId" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="vmInfo" type="{urn:vim25}DeltaMigrationManagerVmInfo" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeltaMigrationManagerConfigurationSpec", propOrder = {"vcId", "vmInfo"})
@XmlSeeAlso({DeltaMigrationManagerFromConfigurationSpec.class, DeltaMigrationManagerToConfigurationSpec.class})
public class DeltaMigrationManagerConfigurationSpec extends DynamicData implements Serializable {

    // The From and To subclasses add no fields. @XmlSeeAlso lists them so a context built from
    // this class can also marshal them under their own types. Elements go out as vcId then vmInfo,
    // after the DynamicData content. vcId is required by the schema, but nothing here checks it.
    @XmlElement(required = true)
    protected String vcId;
    protected List<DeltaMigrationManagerVmInfo> vmInfo;

    /**
     * Gets the value of the vcId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVcId() {
        return vcId;
    }

    /**
     * Sets the value of the vcId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVcId(String value) {
        this.vcId = value;
    }

    /**
     * Gets the value of the vmInfo property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vmInfo property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getVmInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link DeltaMigrationManagerVmInfo }
     * 
     * 
     * @return
     *     The value of the vmInfo property.
     */
    public List<DeltaMigrationManagerVmInfo> getVmInfo() {
        // Created lazily, so the getter never returns null. There is no setter, so entries are
        // added to or removed from this live list. An empty list matches minOccurs 0 and produces
        // no vmInfo elements.
        if (vmInfo == null) {
            vmInfo = new ArrayList<DeltaMigrationManagerVmInfo>();
        }
        return this.vmInfo;
    }

}
