/*
 * Binds an alarm-removed event to XML, adding one required entity element to the inherited alarm
 * event fields; JAXB reads and writes it through the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlarmRemovedEvent", propOrder = {
    "entity"
})
public class AlarmRemovedEvent
    extends AlarmEvent
    implements Serializable
{

    // Required only in the schema mapping; the setter does not check for null.
    @XmlElement(required = true)
    protected ManagedEntityEventArgument entity;

    public ManagedEntityEventArgument getEntity() {
        return entity;
    }

    public void setEntity(ManagedEntityEventArgument value) {
        this.entity = value;
    }

}
