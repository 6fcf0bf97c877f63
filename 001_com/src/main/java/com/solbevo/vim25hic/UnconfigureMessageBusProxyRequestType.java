/*
 * Request payload whose only field is written as the required _this element. Field-level access
 * means JAXB fills and reads the field without calling getThis or setThis.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnconfigureMessageBusProxyRequestType", propOrder = {
    "_this"
})
public class UnconfigureMessageBusProxyRequestType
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
