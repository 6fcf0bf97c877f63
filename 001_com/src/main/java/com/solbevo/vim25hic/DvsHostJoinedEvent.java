package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds the joining host after the elements inherited from DvsEvent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DvsHostJoinedEvent", propOrder = {
    "hostJoined"
})
public class DvsHostJoinedEvent
    extends DvsEvent
    implements Serializable
{

    // Required in the schema; setHostJoined stores null without a check.
    @XmlElement(required = true)
    protected HostEventArgument hostJoined;

    /**
     * Gets the value of the hostJoined property.
     * 
     * @return
     *     possible object is
     *     {@link HostEventArgument }
     *     
     */
    public HostEventArgument getHostJoined() {
        return hostJoined;
    }

    /**
     * Sets the value of the hostJoined property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostEventArgument }
     *     
     */
    public void setHostJoined(HostEventArgument value) {
        this.hostJoined = value;
    }

}
