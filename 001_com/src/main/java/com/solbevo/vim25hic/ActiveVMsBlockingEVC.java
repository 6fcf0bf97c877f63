/*
 * Fault type that reports an evcMode string together with two parallel-looking lists, host
 * references and host names. The lists are created on demand and have no setters.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActiveVMsBlockingEVC", propOrder = {
    "evcMode",
    "host",
    "hostName"
})
public class ActiveVMsBlockingEVC
    extends EVCConfigFault
    implements Serializable
{

    protected String evcMode;
    // Null until getHost first runs. JAXB writes into the field directly, so it may already hold
    // unmarshalled entries.
    protected List<ManagedObjectReference> host;
    protected List<String> hostName;

    public String getEvcMode()
    {
        return evcMode;
    }

    public void setEvcMode(String value) {
        this.evcMode = value;
    }

    // Creates the list on first call and never returns null. With no setter, callers add entries
    // to the returned live list, and an empty list marshals to no elements.
    public List<ManagedObjectReference> getHost()
    {
        if (host == null) {
            host = new ArrayList<ManagedObjectReference>();
        }
        return host;
    }

    // Follows the same lazy pattern as getHost. Nothing here keeps its size or order in step with
    // the host list.
    public List<String> getHostName()
    {
        if (hostName == null) {
            hostName = new ArrayList<String>();
        }
        return hostName;
    }

}
