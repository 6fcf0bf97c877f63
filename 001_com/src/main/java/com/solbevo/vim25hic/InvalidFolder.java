/*
 * JAXB bean for a VimFault that carries a required reference to a target managed object.
 * @XmlSeeAlso registers VmAlreadyExistsInDatacenter, so JAXB can read and write that subtype
 * wherever an InvalidFolder is expected.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidFolder", propOrder = {
    "target"
})
@XmlSeeAlso({
    VmAlreadyExistsInDatacenter.class
})
public class InvalidFolder extends VimFault implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference target;

    public ManagedObjectReference getTarget() {
        return target;
    }

    public void setTarget(ManagedObjectReference target) {
        this.target = target;
    }
}
