package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element name has an underscore that the class name lacks; the XML name, not the class
 * name, must match the message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {

    "returnval"
})
@XmlRootElement(name = "RegisterVM_TaskResponse")
public class RegisterVMTaskResponse  implements Serializable{


// required only marks the schema; the setter still accepts null.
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
