/*
 * Root element AddLicenseResponse holding one required LicenseManagerLicenseInfo as returnval.
 * JAXB binds the field directly, and the getter and setter pass the value through unchanged.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "returnval" })
@XmlRootElement(name = "AddLicenseResponse")
public class AddLicenseResponse implements Serializable
{

    @XmlElement(required = true)
    protected LicenseManagerLicenseInfo returnval;

    public LicenseManagerLicenseInfo getReturnval()
    {
        return returnval;
    }

    public void setReturnval(LicenseManagerLicenseInfo value)
    {
        returnval = value;
    }

}
