/*
 * JAXB-bound argument bean for unregistering a KMS cluster: a required target reference followed
 * by a required KeyProviderId naming the cluster, in propOrder sequence.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnregisterKmsClusterRequestType", propOrder = {"_this", "clusterId"})
public class UnregisterKmsClusterRequestType implements Serializable {

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // JAXB marshals this field as a nested KeyProviderId element and binds it directly under FIELD
    // access.
    @XmlElement(required = true)
    protected KeyProviderId clusterId;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public KeyProviderId getClusterId() {
        return clusterId;
    }

    // Stores the reference as given, null included.
    public void setClusterId(KeyProviderId value) {
        this.clusterId = value;
    }
}
