package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DeltaMigrationManagerVmInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeltaMigrationManagerVmInfo"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:vim25}DynamicData"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="vmId" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeltaMigrationManagerVmInfo", propOrder = {"vmId"})
@XmlSeeAlso({DeltaMigrationManagerVmConfigurationInfo.class})
public class DeltaMigrationManagerVmInfo extends DynamicData implements Serializable {

    // @XmlSeeAlso on this class lets a context built from it also handle
    // DeltaMigrationManagerVmConfigurationInfo. vmId is required by the schema, yet the setter
    // accepts null and nothing checks it.
    @XmlElement(required = true)
    protected String vmId;


    public String getVmId() {
        return vmId;
    }


    public void setVmId(String value) {
        this.vmId = value;
    }

}
