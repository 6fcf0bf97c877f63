/*
 * Anonymous-typed root element that wraps one returned ticket object. The accessors pass that same
 * object reference in and out.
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
@XmlRootElement(name = "AcquireTicketResponse")
public class AcquireTicketResponse implements Serializable
{

    // Required in the schema mapping only; it is null until assigned.
    @XmlElement(required = true)
    protected VirtualMachineTicket returnval;

    public VirtualMachineTicket getReturnval()
    {
        return returnval;
    }

    public void setReturnval(VirtualMachineTicket value) {
        this.returnval = value;
    }

}
