/*
 * Request body with a single _this element holding a managed object reference, bound straight from
 * the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefreshNetworkSystemRequestType", propOrder = {
    "_this"
})
public class RefreshNetworkSystemRequestType
    implements Serializable
{

    // Schema-required, but JAXB does not enforce this at runtime, so a null reference is omitted
    // from the output.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
