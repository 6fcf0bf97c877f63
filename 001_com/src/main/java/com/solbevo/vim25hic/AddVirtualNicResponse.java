/*
 * Root element AddVirtualNicResponse holding one required returnval string, bound directly through
 * the field and exposed by a plain getter and setter.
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
@XmlRootElement(name = "AddVirtualNicResponse")
public class AddVirtualNicResponse implements Serializable
{

    @XmlElement(required = true)
    protected String returnval;

    public String getReturnval()
    {
        return returnval;
    }

    public void setReturnval(String value)
    {
        returnval = value;
    }

}
