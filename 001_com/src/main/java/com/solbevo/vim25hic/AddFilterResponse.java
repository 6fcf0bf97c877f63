/*
 * Anonymous-typed root element whose single result is a string. The field is bound directly by
 * JAXB.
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
@XmlRootElement(name = "AddFilterResponse")
public class AddFilterResponse implements Serializable
{

    // Required in the schema mapping, but it holds whatever was stored, and null is possible
    // before it is set.
    @XmlElement(required = true)
    protected String returnval;

    public String getReturnval()
    {
        return returnval;
    }

    public void setReturnval(String value) {
        this.returnval = value;
    }

}
