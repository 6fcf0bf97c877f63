/*
 * Binds DvsEvent as an Event subclass with no own fields, serving as the branch under which
 * switch-related events are registered.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DvsEvent")
@XmlSeeAlso({
    // Listing these seven classes lets a JAXB context that knows DvsEvent also unmarshal them by
    // xsi:type.
    DvsCreatedEvent.class,
    DvsDestroyedEvent.class,
    DvsHealthStatusChangeEvent.class,
    DvsHostBackInSyncEvent.class,
    DvsHostJoinedEvent.class,
    RollbackEvent.class,
    VmVnicPoolReservationViolationClearEvent.class
})
public class DvsEvent
    extends Event
    implements Serializable
{

}
