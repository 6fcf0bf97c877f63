/*
 * Binds the XML type ClusterEvent as an Event subclass that adds no fields. Its @XmlSeeAlso list
 * names twelve classes, so a JAXB context built from ClusterEvent can also bind elements whose
 * xsi:type names one of them.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClusterEvent")
@XmlSeeAlso({
    ClusterOvercommittedEvent.class,
    DasAdmissionControlDisabledEvent.class,
    DasAdmissionControlEnabledEvent.class,
    DasAgentFoundEvent.class,
    DasAgentUnavailableEvent.class,
    DasClusterIsolatedEvent.class,
    DasDisabledEvent.class,
    DasEnabledEvent.class,
    DasHostFailedEvent.class,
    DasHostIsolatedEvent.class,
    DrsInvocationFailedEvent.class,
    DrsRecoveredFromFailureEvent.class
})
public class ClusterEvent
    extends Event
    implements Serializable
{

}
