package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * <p>Java class for UpdateTaskConfigSpecRequestType complex type.
 * *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * *
 * <pre>
 * &lt;complexType name="UpdateTaskConfigSpecRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:hic}ManagedObjectReference"/>
 *         &lt;element name="hostInfo" type="{urn:hic}ProfileHostProfileEngineHostInfo" minOccurs="0"/>
 *         &lt;element name="configSpec" type="{urn:hic}HostConfigSpec"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateTaskConfigSpecRequestType", propOrder = { "_this",
        "hostInfo", "configSpec" })
public class UpdateTaskConfigSpecRequestType implements Serializable {

    // Elements go out in propOrder: _this, hostInfo, configSpec. The getter is getThis because
    // this is a Java keyword; the XML element keeps the field name _this.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Optional in the schema (minOccurs 0); null means the element is omitted.
    protected ProfileHostProfileEngineHostInfo hostInfo;

    // Required in the schema, but a null here is not checked before marshalling.
    @XmlElement(required = true)
    protected HostConfigSpec configSpec;

    /**
     * Gets the value of the this property.
     * @return possible object is{@link ManagedObjectReference }
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * @param value allowed object is {@link ManagedObjectReference }
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public ProfileHostProfileEngineHostInfo getHostInfo() {
        return hostInfo;
    }

    public void setHostInfo(ProfileHostProfileEngineHostInfo value) {
        this.hostInfo = value;
    }

    public HostConfigSpec getConfigSpec() {
        return configSpec;
    }

    public void setConfigSpec(HostConfigSpec value) {
        this.configSpec = value;
    }
}
