/*
 * A RuntimeFault subtype that adds one required obj element holding a managed object reference.
 * ManagedObjectNotFoundFaultMsg wraps an instance of it as its fault info, so this is the data a
 * caller reads from that exception.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ManagedObjectNotFound", propOrder = {"obj"})
public class ManagedObjectNotFound
        extends RuntimeFault
        implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference obj;

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference value) {
        this.obj = value;
    }

}
