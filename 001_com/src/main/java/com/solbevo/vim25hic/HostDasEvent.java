/*
 * Binds event type HostDasEvent as a JAXB subtype of HostEvent with no fields of its own;
 * @XmlSeeAlso registers its four listed subclasses so each can be marshalled and unmarshalled as
 * this type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostDasEvent")
@XmlSeeAlso({
    HostNoAvailableNetworksEvent.class,
    HostNoHAEnabledPortGroupsEvent.class,
    HostNoRedundantManagementNetworkEvent.class,
    HostNotInClusterEvent.class
})
public class HostDasEvent
    extends HostEvent
    implements Serializable
{

}
