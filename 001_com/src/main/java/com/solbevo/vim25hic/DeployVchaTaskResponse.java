/*
 * JAXB binding for the deployVcha_TaskResponse root element, holding one managed-object reference
 * as its result. Because access is by field, JAXB fills and reads the field directly during
 * unmarshalling and marshalling, while callers use the getter and setter.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DeployVchaTaskResponse element declaration.
 * 
 * <pre>
 * &lt;element name="deployVcha_TaskResponse"&gt;
 *   &lt;complexType&gt;
 *     &lt;complexContent&gt;
 *       &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *         &lt;sequence&gt;
 *           &lt;element name="returnval" type="{urn:vim25}ManagedObjectReference"/&gt;
 *         &lt;/sequence&gt;
 *       &lt;/restriction&gt;
 *     &lt;/complexContent&gt;
 *   &lt;/complexType&gt;
 * &lt;/element&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"returnval"})
@XmlRootElement(name = "deployVcha_TaskResponse")
public class DeployVchaTaskResponse implements Serializable {

    @XmlElement(required = true)
    protected ManagedObjectReference returnval;


    // Returns the stored reference itself, not a copy, so changes made to it show in this
    // response.
    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    // There is no null check, so passing null clears the reference, and JAXB then leaves the
    // element out when marshalling.
    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
