/*
 * Request body whose single _this element carries a managed object reference, bound from the field
 * rather than the accessors.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefreshServicesRequestType", propOrder = {
    "_this"
})
public class RefreshServicesRequestType
    implements Serializable
{

    // The required flag affects only schema generation, so a null reference is silently dropped on
    // marshalling.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
