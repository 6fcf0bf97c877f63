/*
 * Roots the event hierarchy as an empty DynamicData subclass, whose only work here is registering
 * subtypes with JAXB.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the events the server reports; subtypes arrive under their xsi:type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Event")
@XmlSeeAlso({
    // These 19 classes enter the JAXB context together with Event; DvsEvent and GeneralEvent in
    // turn list their own subclasses, so the registration chain reaches deeper event types.
    AlarmEvent.class,
    AuthorizationEvent.class,
    ClusterEvent.class,
    CustomFieldDefEvent.class,
    DVPortgroupEvent.class,
    DatastoreEvent.class,
    DvsEvent.class,
    GeneralEvent.class,
    HostEvent.class,
    LicenseEvent.class,
    LicenseExpiredEvent.class,
    MigrationEvent.class,
    ProfileEvent.class,
    ScheduledTaskEvent.class,
    SessionEvent.class,
    TaskEvent.class,
    TemplateUpgradeEvent.class,
    UpgradeEvent.class,
    VmEvent.class
})
public class Event
    extends DynamicData
    implements Serializable
{

}
