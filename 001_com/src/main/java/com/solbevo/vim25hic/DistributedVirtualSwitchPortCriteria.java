/*
 * Holds the filter terms of the DistributedVirtualSwitchPortCriteria XML type, which JAXB marshals
 * straight from the fields in propOrder sequence; every term is optional and stays null until set.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DistributedVirtualSwitchPortCriteria", propOrder = {
    "connected",
    "active",
    "uplinkPort",
    "scope",
    "portgroupKey",
    "inside"
})
public class DistributedVirtualSwitchPortCriteria
    extends DynamicData
    implements Serializable
{

    // The four Boolean fields are wrappers, so null means the term is unset, which is distinct
    // from false.
    protected Boolean connected;
    protected Boolean active;
    protected Boolean uplinkPort;
    protected ManagedObjectReference scope;
    // This list has no setter; callers fill it through the live list that getPortgroupKey returns.
    protected List<String> portgroupKey;
    protected Boolean inside;

    public Boolean isConnected() {
        return connected;
    }

    public void setConnected(Boolean value) {
        this.connected = value;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean value) {
        this.active = value;
    }

    public Boolean isUplinkPort() {
        return uplinkPort;
    }

    public void setUplinkPort(Boolean value) {
        this.uplinkPort = value;
    }

    public ManagedObjectReference getScope() {
        return scope;
    }

    public void setScope(ManagedObjectReference value) {
        this.scope = value;
    }

    // The first call creates and stores an empty ArrayList, so this never returns null, and each
    // later call hands back that same list, so adding to it changes this object.
    public List<String> getPortgroupKey() {
        if (portgroupKey == null) {
            portgroupKey = new ArrayList<>();
        }
        return this.portgroupKey;
    }

    public Boolean isInside() {
        return inside;
    }

    public void setInside(Boolean value) {
        this.inside = value;
    }

}
