/*
 * Request wrapper with five elements in fixed propOrder sequence. The target reference and connect
 * spec are required, a boolean flag is always sent, and the resource pool and license are
 * optional.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddHostWithAdminDisabledRequestType", propOrder = {
    "_this",
    "spec",
    "asConnected",
    "resourcePool",
    "license"
})
public class AddHostWithAdminDisabledRequestType implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected HostConnectSpec spec;
    // Primitive boolean with no required flag: it is still always marshalled, and an absent
    // element reads as false, so false and unset look the same.
    protected boolean asConnected;
    // Optional reference: when it is null, the element is left out of the marshalled request.
    protected ManagedObjectReference resourcePool;
    // Optional string that is omitted from the XML when null; the value is passed through with no
    // format check.
    protected String license;

    public ManagedObjectReference getThis()
    {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public HostConnectSpec getSpec()
    {
        return spec;
    }

    public void setSpec(HostConnectSpec value) {
        this.spec = value;
    }

    public boolean isAsConnected()
    {
        return asConnected;
    }

    public void setAsConnected(boolean value) {
        this.asConnected = value;
    }

    public ManagedObjectReference getResourcePool()
    {
        return resourcePool;
    }

    public void setResourcePool(ManagedObjectReference value) {
        this.resourcePool = value;
    }

    public String getLicense()
    {
        return license;
    }

    public void setLicense(String value) {
        this.license = value;
    }

}
