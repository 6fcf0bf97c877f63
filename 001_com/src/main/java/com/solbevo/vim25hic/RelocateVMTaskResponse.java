package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound to the root element RelocateVM_TaskResponse rather than the class name; returnval is
 * required in the schema but may be null here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {

        "returnval"
})
@XmlRootElement(name = "RelocateVM_TaskResponse")
public class RelocateVMTaskResponse  implements Serializable
{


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
