/*
 * JAXB root element holding a single object reference, returnval, read and written through a plain
 * getter and setter. Its root element name starts with a lowercase letter, unlike the class name.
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
@XmlRootElement(name = "reloadVirtualMachineFromPath_TaskResponse")
public class ReloadVirtualMachineFromPathTaskResponse implements Serializable
{


// Marked required, but nothing here checks it; the value stays null until set or unmarshalled.
@XmlElement(required = true)
protected ManagedObjectReference returnval;


public ManagedObjectReference getReturnval() {
    return returnval;
}

public void setReturnval(ManagedObjectReference value) {
    this.returnval = value;
}

}
