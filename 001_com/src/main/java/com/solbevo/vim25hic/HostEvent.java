/*
 * Binds the XML type HostEvent to a serializable subclass of Event that declares no fields of its
 * own. JAXB reads and writes it through field access.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostEvent")
@XmlSeeAlso({
    // @XmlSeeAlso adds these subclasses to the JAXB context, so an element typed as HostEvent can
    // unmarshal into any of them through xsi:type.
    AdminPasswordNotChangedEvent.class,
    DrsResourceConfigureFailedEvent.class,
    DrsResourceConfigureSyncedEvent.class,
    GhostDvsProxySwitchDetectedEvent.class,
    GhostDvsProxySwitchRemovedEvent.class,
    HostDasEvent.class,
    HostNonCompliantEvent.class,
    NoDatastoresConfiguredEvent.class,
    RemoteTSMEnabledEvent.class,
    UpdatedAgentBeingRestartedEvent.class,
    VimAccountPasswordChangedEvent.class
})
public class HostEvent
    extends Event
    implements Serializable
{

}
