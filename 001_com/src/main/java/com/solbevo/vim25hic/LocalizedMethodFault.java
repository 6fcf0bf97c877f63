/*
 * Pairs a MethodFault bean with a plain message string, written in that order, and lets JAXB fill
 * both fields directly.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A fault as carried inside data (task results, events): the fault bean and its localized text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LocalizedMethodFault", propOrder = {
    "fault",
    "localizedMessage"
})
public class LocalizedMethodFault
    extends DynamicData
    implements Serializable
{

    // Typed as the base MethodFault; on unmarshal the concrete fault class comes from xsi:type and
    // is resolved through the subtypes JAXB knows from the XmlSeeAlso chains.
    protected MethodFault fault;
    protected String localizedMessage;

    public MethodFault getFault() {
        return fault;
    }

    public void setFault(MethodFault value) {
        this.fault = value;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public void setLocalizedMessage(String value) {
        this.localizedMessage = value;
    }

}
