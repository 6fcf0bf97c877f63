/*
 * Anonymous-typed root element whose only content is the returned ticket string. JAXB reads and
 * writes the field directly.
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
@XmlRootElement(name = "AcquireSessionTicketResponse")
public class AcquireSessionTicketResponse implements Serializable
{

    // Required in the schema mapping, but it holds whatever the setter or unmarshaller stored,
    // including null.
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
