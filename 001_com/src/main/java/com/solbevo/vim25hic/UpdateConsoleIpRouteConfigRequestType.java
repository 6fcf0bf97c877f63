package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateConsoleIpRouteConfigRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateConsoleIpRouteConfigRequestType", propOrder = {
    "_this",
    "config"
})
public class UpdateConsoleIpRouteConfigRequestType
    implements Serializable
{

    // The underscore keeps the field name equal to the "_this" entry in propOrder. That entry
    // places this element before config.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Both elements are required by the schema. The setters accept null, so callers must fill them
    // before marshalling.
    @XmlElement(required = true)
    protected HostIpRouteConfig config;

    /**
     * Gets the value of the this property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * Gets the value of the config property.
     * 
     * @return
     *     possible object is
     *     {@link HostIpRouteConfig }
     *     
     */
    public HostIpRouteConfig getConfig() {
        // This is null until it is set or unmarshalled.
        return config;
    }

    /**
     * Sets the value of the config property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostIpRouteConfig }
     *     
     */
    public void setConfig(HostIpRouteConfig value) {
        this.config = value;
    }

}
