/*
 * Wraps the reply of AllocateIpv4Address as an anonymous type bound to the root element
 * AllocateIpv4AddressResponse, which holds one required string result in returnval.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "AllocateIpv4AddressResponse")
public class AllocateIpv4AddressResponse
    implements Serializable
{

    // The result arrives as plain text; this class does no parsing or format check.
    @XmlElement(required = true)
    protected String returnval;

    public String getReturnval() {
        return returnval;
    }

    public void setReturnval(String value) {
        this.returnval = value;
    }

}
