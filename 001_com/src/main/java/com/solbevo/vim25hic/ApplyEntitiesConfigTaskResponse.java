/*
 * Reply wrapper for the task form of ApplyEntitiesConfig, bound to the root element
 * ApplyEntitiesConfig_TaskResponse; the class name drops the underscore.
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
@XmlRootElement(name = "ApplyEntitiesConfig_TaskResponse")
public class ApplyEntitiesConfigTaskResponse
    implements Serializable
{

    // Holds a reference to a managed object, not its data; it is required in the mapping but not
    // checked here.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
