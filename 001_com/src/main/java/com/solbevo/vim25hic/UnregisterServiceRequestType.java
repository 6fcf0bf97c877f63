/*
 * JAXB-bound argument bean for unregistering a service: a required target reference followed by
 * the required service key string, in propOrder sequence.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnregisterServiceRequestType", propOrder = {"_this", "serviceKey"})
public class UnregisterServiceRequestType implements Serializable {

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Bound directly by JAXB under FIELD access; the key is not validated here.
    @XmlElement(required = true)
    protected String serviceKey;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    // Stores the key as given, empty or null included.
    public void setServiceKey(String value) {
        this.serviceKey = value;
    }
}
