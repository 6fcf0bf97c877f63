/*
 * Request body whose only content is a managed object reference, written as the single _this child
 * element.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefreshGraphicsManagerRequestType", propOrder = {
    "_this"
})
public class RefreshGraphicsManagerRequestType
    implements Serializable
{

    // The required flag only shapes the generated schema: a null value is left out when marshalled
    // rather than rejected.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
