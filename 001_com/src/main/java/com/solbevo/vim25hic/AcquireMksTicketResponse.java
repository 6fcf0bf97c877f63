/*
 * Anonymous-typed root element holding the single returned ticket. JAXB fills the field directly
 * when unmarshalling the reply, and callers read it back through the getter.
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
@XmlRootElement(name = "AcquireMksTicketResponse")
public class AcquireMksTicketResponse implements Serializable
{

    // Required in the schema mapping, yet it still reads as null on an instance that was built by
    // hand and never set.
    @XmlElement(required = true)
    protected VirtualMachineMksTicket returnval;

    public VirtualMachineMksTicket getReturnval()
    {
        return returnval;
    }

    public void setReturnval(VirtualMachineMksTicket value) {
        this.returnval = value;
    }

}
