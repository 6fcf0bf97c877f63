/*
 * Request wrapper with a target reference followed by an optional service key. Because propOrder
 * fixes the sequence, the elements always marshal as _this and then serviceKey.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AcquireSessionTicketRequestType", propOrder = {
    "_this",
    "serviceKey"
})
public class AcquireSessionTicketRequestType implements Serializable
{

    // Required element, but the setter accepts null without complaint.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Optional, with no required flag: a null value leaves the element out of the marshalled XML
    // entirely.
    protected String serviceKey;

    public ManagedObjectReference getThis()
    {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getServiceKey()
    {
        return serviceKey;
    }

    public void setServiceKey(String value) {
        this.serviceKey = value;
    }

}
