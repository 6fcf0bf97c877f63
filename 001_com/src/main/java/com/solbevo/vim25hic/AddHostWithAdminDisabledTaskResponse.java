/*
 * Root element, bound as AddHostWithAdminDisabled_TaskResponse with an underscore, holding a
 * single returned managed object reference. JAXB fills the field directly.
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
@XmlRootElement(name = "AddHostWithAdminDisabled_TaskResponse")
public class AddHostWithAdminDisabledTaskResponse implements Serializable
{

    // Required in the schema mapping, though nothing enforces it, so it reads as null until
    // assigned.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    public ManagedObjectReference getReturnval()
    {
        return returnval;
    }

    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
