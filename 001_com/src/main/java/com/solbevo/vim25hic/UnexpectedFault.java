/*
 * Runtime fault subtype that adds two elements after the RuntimeFault data, in the order faultName
 * then fault: a required faultName string and a nested LocalizedMethodFault.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnexpectedFault", propOrder = {
    "faultName",
    "fault"
})
public class UnexpectedFault
    extends RuntimeFault
    implements Serializable
{

    @XmlElement(required = true)
    protected String faultName;
    // Not marked required, so it may be null or absent from the XML, and code reading it through
    // getFault must allow for null.
    protected LocalizedMethodFault fault;

    public String getFaultName() {
        return faultName;
    }

    public void setFaultName(String value) {
        this.faultName = value;
    }

    public LocalizedMethodFault getFault() {
        return fault;
    }

    public void setFault(LocalizedMethodFault value) {
        this.fault = value;
    }

}
