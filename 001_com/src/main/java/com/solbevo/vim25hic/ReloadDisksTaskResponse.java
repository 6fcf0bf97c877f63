package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound to the root element ReloadDisks_TaskResponse; with field access, returnval is read and
 * written directly, not through the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {

    "returnval"
})
@XmlRootElement(name = "ReloadDisks_TaskResponse")
public class ReloadDisksTaskResponse  implements Serializable
{

// Marked required, yet it stays null until set.
@XmlElement(required = true)
protected ManagedObjectReference returnval;

/**
 * Gets the value of the returnval property.
 * 
 * @return
 *     possible object is
 *     {@link ManagedObjectReference }
 *     
 */
public ManagedObjectReference getReturnval() {
    return returnval;
}

/**
 * Sets the value of the returnval property.
 * 
 * @param value
 *     allowed object is
 *     {@link ManagedObjectReference }
 *     
 */
public void setReturnval(ManagedObjectReference value) {
    this.returnval = value;
}

}
