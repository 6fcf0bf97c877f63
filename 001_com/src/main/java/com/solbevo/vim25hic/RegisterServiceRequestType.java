/*
 * Request body carrying a managed object reference in _this followed by a ServiceEndpoint.
 * propOrder fixes that order of the two elements in the XML.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterServiceRequestType", propOrder = {
    "_this",
    "endpoint"
})
public class RegisterServiceRequestType
    implements Serializable
{

    // Required only in the generated schema; null values are omitted rather than rejected at
    // runtime.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Any new field must also be added to propOrder, because JAXB refuses a bound property missing
    // from that list.
    @XmlElement(required = true)
    protected ServiceEndpoint endpoint;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public ServiceEndpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(ServiceEndpoint value) {
        this.endpoint = value;
    }

}
