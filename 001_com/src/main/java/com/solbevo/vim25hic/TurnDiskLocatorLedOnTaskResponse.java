/*
 * Root element TurnDiskLocatorLedOn_TaskResponse with an anonymous type, whose single returnval
 * element is bound straight from the field and holds the reference returned by the call.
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
@XmlRootElement(name = "TurnDiskLocatorLedOn_TaskResponse")
public class TurnDiskLocatorLedOnTaskResponse
    implements Serializable
{

    // Marked required in the schema mapping, but nothing here checks it, so it stays null until it
    // is set or unmarshalled.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
