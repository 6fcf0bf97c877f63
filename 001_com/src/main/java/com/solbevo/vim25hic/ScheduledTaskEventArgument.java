/*
 * Adds to EntityEventArgument one ManagedObjectReference in the scheduledTask element, bound by
 * field under the ScheduledTaskEventArgument XML type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScheduledTaskEventArgument", propOrder = {
    "scheduledTask"
})
public class ScheduledTaskEventArgument
    extends EntityEventArgument
    implements Serializable
{

    // Declared required for the schema, but setScheduledTask stores null without complaint, so
    // callers must fill it before marshalling.
    @XmlElement(required = true)
    protected ManagedObjectReference scheduledTask;

    public ManagedObjectReference getScheduledTask() {
        return scheduledTask;
    }

    public void setScheduledTask(ManagedObjectReference value) {
        this.scheduledTask = value;
    }

}
