/*
 * Request payload whose one field is written as the _this element. JAXB reads and writes the field
 * directly rather than going through the getter and setter.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TurnOffFaultToleranceForVMRequestType", propOrder = {
    "_this"
})
public class TurnOffFaultToleranceForVMRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
