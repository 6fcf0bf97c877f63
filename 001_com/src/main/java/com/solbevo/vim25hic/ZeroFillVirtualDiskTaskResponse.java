/*
 * Root element ZeroFillVirtualDisk_TaskResponse in an anonymous XML type, holding one required
 * ManagedObjectReference, returnval.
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
@XmlRootElement(name = "ZeroFillVirtualDisk_TaskResponse")
public class ZeroFillVirtualDiskTaskResponse
    implements Serializable
{

    // Java serialization of the response writes this reference too, and fails if its type is not
    // Serializable.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
