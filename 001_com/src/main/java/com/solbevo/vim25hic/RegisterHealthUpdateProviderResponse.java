/*
 * Binds the RegisterHealthUpdateProviderResponse root element, whose only child, returnval, is
 * read as plain text into a String. JAXB accesses the field directly.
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
@XmlRootElement(name = "RegisterHealthUpdateProviderResponse")
public class RegisterHealthUpdateProviderResponse
    implements Serializable
{

    // Schema-required only; an empty element unmarshals to an empty string, while a missing one
    // leaves null.
    @XmlElement(required = true)
    protected String returnval;

    public String getReturnval() {
        return returnval;
    }

    public void setReturnval(String value) {
        this.returnval = value;
    }

}
