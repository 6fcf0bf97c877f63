/*
 * JAXB bean for schema type HostRuntimeInfo with a connection state and a maintenance flag, which
 * propOrder writes in that order: state first, then flag.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostRuntimeInfo", propOrder = {
    "connectionState",
    "inMaintenanceMode"
})
public class HostRuntimeInfo
    extends DynamicData
    implements Serializable
{

    protected HostSystemConnectionState connectionState;
    // This is a primitive, so it reads false until set or unmarshalled, and unlike the nullable
    // state field it is always written.
    protected boolean inMaintenanceMode;

    public HostSystemConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(HostSystemConnectionState value) {
        this.connectionState = value;
    }

    public boolean isInMaintenanceMode() {
        return inMaintenanceMode;
    }

    public void setInMaintenanceMode(boolean value) {
        this.inMaintenanceMode = value;
    }

}
