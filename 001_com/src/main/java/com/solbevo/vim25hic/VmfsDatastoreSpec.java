package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * This data object type contains basic information to make a change to an
 * existing VMFS datastore.
 * 
 * <p>Java class for VmfsDatastoreSpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VmfsDatastoreSpec">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="diskUuid" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmfsDatastoreSpec", propOrder = {
    "diskUuid"
})
@XmlSeeAlso({
    // These three subtypes are registered so that a VmfsDatastoreSpec slot can carry any of them
    // by xsi:type. Dropping one stops this context from knowing that subtype.
    VmfsDatastoreCreateSpec.class,
    VmfsDatastoreExtendSpec.class,
    VmfsDatastoreExpandSpec.class
})
public class VmfsDatastoreSpec
    extends DynamicData
    implements Serializable
{

    // diskUuid is the only element this base type adds, and the schema requires it. The setter
    // accepts null without a check.
    @XmlElement(required = true)
    protected String diskUuid;

    /**
     * Gets the value of the diskUuid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDiskUuid() {
        return diskUuid;
    }

    /**
     * Sets the value of the diskUuid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDiskUuid(String value) {
        this.diskUuid = value;
    }

}
