/*
 * Binds an alarm-reconfigured event to XML, adding to the inherited alarm event fields a required
 * entity and an optional record of configuration changes, written in that order.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlarmReconfiguredEvent", propOrder = {
    "entity",
    "configChanges"
})
public class AlarmReconfiguredEvent
    extends AlarmEvent
    implements Serializable
{

    // Required only in the schema mapping; the setter still accepts null, and JAXB fills the field
    // directly when reading XML.
    @XmlElement(required = true)
    protected ManagedEntityEventArgument entity;
    protected ChangesInfoEventArgument configChanges;

    public ManagedEntityEventArgument getEntity() {
        return entity;
    }

    public void setEntity(ManagedEntityEventArgument value) {
        this.entity = value;
    }

    public ChangesInfoEventArgument getConfigChanges() {
        return configChanges;
    }

    public void setConfigChanges(ChangesInfoEventArgument value) {
        this.configChanges = value;
    }

}
