/*
 * Extends ScheduledTaskEvent with an optional ChangesInfoEventArgument in the configChanges
 * element, bound by field under the ScheduledTaskReconfiguredEvent XML type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScheduledTaskReconfiguredEvent", propOrder = {
    "configChanges"
})
public class ScheduledTaskReconfiguredEvent
    extends ScheduledTaskEvent
    implements Serializable
{

    // Not marked required, so it may be null, and JAXB then leaves the element out.
    protected ChangesInfoEventArgument configChanges;

    public ChangesInfoEventArgument getConfigChanges() {
        return configChanges;
    }

    public void setConfigChanges(ChangesInfoEventArgument value) {
        this.configChanges = value;
    }

}
