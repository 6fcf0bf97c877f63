package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds one host argument after the elements inherited from DvsEvent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DvsHostBackInSyncEvent", propOrder = {
    "hostBackInSync"
})
public class DvsHostBackInSyncEvent
    extends DvsEvent
    implements Serializable
{

    // Required in the schema; nothing here rejects a null value.
    @XmlElement(required = true)
    protected HostEventArgument hostBackInSync;

    /**
     * Gets the value of the hostBackInSync property.
     * 
     * @return
     *     possible object is
     *     {@link HostEventArgument }
     *     
     */
    public HostEventArgument getHostBackInSync() {
        return hostBackInSync;
    }

    /**
     * Sets the value of the hostBackInSync property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostEventArgument }
     *     
     */
    public void setHostBackInSync(HostEventArgument value) {
        this.hostBackInSync = value;
    }

}
