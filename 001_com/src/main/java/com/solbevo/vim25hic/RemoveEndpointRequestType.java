package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Element order is _this, then endpoint. Both are required, and each propOrder entry must match a
 * field name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveEndpointRequestType", propOrder = {
    "_this",
    "endpoint"
})
public class RemoveEndpointRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The endpoint spec is marshalled as a nested element. setEndpoint keeps the caller's
    // instance, so later edits to it change this request.
    @XmlElement(required = true)
    protected ProxyServiceEndpointSpec endpoint;

    /**
     * 获取This属性的值。
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * 设置This属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * 获取endpoint属性的值。
     * 
     * @return
     *     possible object is
     *     {@link ProxyServiceEndpointSpec }
     *     
     */
    public ProxyServiceEndpointSpec getEndpoint() {
        return endpoint;
    }

    /**
     * 设置endpoint属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link ProxyServiceEndpointSpec }
     *     
     */
    public void setEndpoint(ProxyServiceEndpointSpec value) {
        this.endpoint = value;
    }

}
