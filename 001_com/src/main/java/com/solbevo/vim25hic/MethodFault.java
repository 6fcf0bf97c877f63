/*
 * Root of the fault bean hierarchy; it extends no base type, and JAXB binds its one list field
 * directly.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of every fault bean. faultMessage holds the server's localizable messages for the fault.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MethodFault", propOrder = {
    "faultMessage"
})
@XmlSeeAlso({
    // RuntimeFault and VimFault are registered here so their subtypes can be reached when
    // unmarshalling a fault declared as MethodFault.
    RuntimeFault.class,
    VimFault.class
})
public class MethodFault
    implements Serializable
{

    protected List<LocalizableMessage> faultMessage;

    // Lazily creates the list and returns it live, never null; with no setter, messages are added
    // through this list.
    public List<LocalizableMessage> getFaultMessage() {
        if (faultMessage == null) {
            faultMessage = new ArrayList<>();
        }
        return this.faultMessage;
    }

}
