/*
 * Binds ScheduledTaskEvent as an Event subclass with no members of its own; @XmlSeeAlso registers
 * six completed, created, failed, reconfigured, removed and started event subtypes so JAXB can
 * bind each in its place.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScheduledTaskEvent")
@XmlSeeAlso({
    ScheduledTaskCompletedEvent.class,
    ScheduledTaskCreatedEvent.class,
    ScheduledTaskFailedEvent.class,
    ScheduledTaskReconfiguredEvent.class,
    ScheduledTaskRemovedEvent.class,
    ScheduledTaskStartedEvent.class
})
public class ScheduledTaskEvent
    extends Event
    implements Serializable
{

}
