/*
 * JAXB root element RelayoutSnapshots_TaskResponse holding one object reference, returnval, read
 * and written through a plain getter and setter.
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
@XmlRootElement(name = "RelayoutSnapshots_TaskResponse")
public class RelayoutSnapshotsTaskResponse implements Serializable
{


	// Required in the binding, but nothing here checks it; it stays null until set or
	// unmarshalled.
	@XmlElement(required = true)
    protected ManagedObjectReference returnval;

   
    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
