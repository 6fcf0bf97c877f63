/*
 * Root element AddLibraryResponse holding one required returnval string, which JAXB reads and
 * writes directly through the field.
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
@XmlRootElement(name = "AddLibraryResponse")
public class AddLibraryResponse implements Serializable
{

    @XmlElement(required = true)
    protected String returnval;

    // The getter and setter do no checking, so a null set here is simply omitted from the output.
    public String getReturnval()
    {
        return returnval;
    }

    public void setReturnval(String value)
    {
        returnval = value;
    }

}
