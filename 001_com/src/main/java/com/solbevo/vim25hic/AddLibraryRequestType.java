/*
 * JAXB-bound request that carries a target reference, a service URL, a library name and an
 * optional SSL thumbprint. propOrder fixes the XML element order to the order listed. Each field
 * has a plain getter and setter that pass values through without checks.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddLibraryRequestType", propOrder = { "_this", "serviceUrl", "libName", "sslThumbprint" })
public class AddLibraryRequestType implements Serializable
{

    // The three fields marked required become mandatory elements in the generated schema.
    // sslThumbprint has no such mark, so it may stay null, and a null value is left out when
    // marshalled.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected String serviceUrl;
    @XmlElement(required = true)
    protected String libName;
    protected String sslThumbprint;

    public ManagedObjectReference getThis()
    {
        return _this;
    }

    public void setThis(ManagedObjectReference value)
    {
        _this = value;
    }

    public String getServiceUrl()
    {
        return serviceUrl;
    }

    public void setServiceUrl(String value)
    {
        serviceUrl = value;
    }

    public String getLibName()
    {
        return libName;
    }

    public void setLibName(String value)
    {
        libName = value;
    }

    public String getSslThumbprint()
    {
        return sslThumbprint;
    }

    public void setSslThumbprint(String value)
    {
        sslThumbprint = value;
    }

}
