/*
 * Extends ScheduledTaskEvent with a LocalizedMethodFault carried in the reason element, bound by
 * field under the ScheduledTaskFailedEvent XML type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScheduledTaskFailedEvent", propOrder = {
    "reason"
})
public class ScheduledTaskFailedEvent
    extends ScheduledTaskEvent
    implements Serializable
{

    // Required in the schema only; setReason performs no check, so a null reason is accepted and
    // kept.
    @XmlElement(required = true)
    protected LocalizedMethodFault reason;

    public LocalizedMethodFault getReason() {
        return reason;
    }

    public void setReason(LocalizedMethodFault value) {
        this.reason = value;
    }

}
