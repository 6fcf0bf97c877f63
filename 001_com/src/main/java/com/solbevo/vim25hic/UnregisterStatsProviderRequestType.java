/*
 * JAXB-bound argument bean for unregistering a stats provider: a required target reference
 * followed by the required provider id string, in propOrder sequence.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnregisterStatsProviderRequestType", propOrder = {"_this", "providerId"})
public class UnregisterStatsProviderRequestType implements Serializable {

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // JAXB sets this field directly under FIELD access, so setProviderId is not involved in
    // unmarshalling.
    @XmlElement(required = true)
    protected String providerId;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getProviderId() {
        return providerId;
    }

    // Stores the id as given, with no format or null check.
    public void setProviderId(String value) {
        this.providerId = value;
    }
}
