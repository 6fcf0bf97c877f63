/*
 * AlarmEvent subtype that adds one required entity element, a ManagedEntityEventArgument. The
 * element is bound directly through the field and exposed by a plain getter and setter.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlarmCreatedEvent", propOrder = { "entity" })
public class AlarmCreatedEvent extends AlarmEvent implements Serializable
{

    @XmlElement(required = true)
    protected ManagedEntityEventArgument entity;

    public ManagedEntityEventArgument getEntity()
    {
        return entity;
    }

    public void setEntity(ManagedEntityEventArgument value)
    {
        entity = value;
    }

}
