/*
 * Request wrapper pairing the target reference with an endpoint spec, both marked required. The
 * propOrder fixes their XML order as _this and then endpoint.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddEndpointRequestType", propOrder = {
    "_this",
    "endpoint"
})
public class AddEndpointRequestType implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Stored by reference with no null check, although the schema mapping marks the element as
    // required.
    @XmlElement(required = true)
    protected ProxyServiceEndpointSpec endpoint;

    public ManagedObjectReference getThis()
    {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public ProxyServiceEndpointSpec getEndpoint()
    {
        return endpoint;
    }

    public void setEndpoint(ProxyServiceEndpointSpec value) {
        this.endpoint = value;
    }

}
