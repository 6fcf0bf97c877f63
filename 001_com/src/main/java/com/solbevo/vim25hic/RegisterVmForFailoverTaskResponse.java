package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type bound to the root element RegisterVmForFailover_TaskResponse; keep that exact
 * name, underscore included, or responses stop matching.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {

        "returnval"
})
@XmlRootElement(name = "RegisterVmForFailover_TaskResponse")
public class RegisterVmForFailoverTaskResponse  implements Serializable
{


// Marked required, yet the getter and setter allow null.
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
