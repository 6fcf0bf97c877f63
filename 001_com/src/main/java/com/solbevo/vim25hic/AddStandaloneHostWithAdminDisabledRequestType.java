/*
 * JAXB-bound request with five elements written in propOrder sequence: a target reference, a
 * HostConnectSpec, an optional ComputeResourceConfigSpec, an addConnected flag and an optional
 * license string. Each field has a plain getter and setter that perform no validation.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddStandaloneHostWithAdminDisabledRequestType", propOrder = { "_this", "spec", "compResSpec", "addConnected", "license" })
public class AddStandaloneHostWithAdminDisabledRequestType implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected HostConnectSpec spec;
    // compResSpec and license carry no required mark, so they may stay null and are then omitted
    // from the XML.
    protected ComputeResourceConfigSpec compResSpec;
    // As a primitive, addConnected defaults to false. It is always written, because unlike the
    // object fields it can never be null.
    protected boolean addConnected;
    protected String license;

    public ManagedObjectReference getThis()
    {
        return _this;
    }

    public void setThis(ManagedObjectReference value)
    {
        _this = value;
    }

    public HostConnectSpec getSpec()
    {
        return spec;
    }

    public void setSpec(HostConnectSpec value)
    {
        spec = value;
    }

    public ComputeResourceConfigSpec getCompResSpec()
    {
        return compResSpec;
    }

    public void setCompResSpec(ComputeResourceConfigSpec value)
    {
        compResSpec = value;
    }

    public boolean isAddConnected()
    {
        return addConnected;
    }

    public void setAddConnected(boolean value)
    {
        addConnected = value;
    }

    public String getLicense()
    {
        return license;
    }

    public void setLicense(String value)
    {
        license = value;
    }

}
