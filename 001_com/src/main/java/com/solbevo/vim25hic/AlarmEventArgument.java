/*
 * EntityEventArgument subtype that adds a required alarm element holding a ManagedObjectReference.
 * Its getter and setter pass the value through unchanged.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlarmEventArgument", propOrder = { "alarm" })
public class AlarmEventArgument extends EntityEventArgument implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference alarm;

    public ManagedObjectReference getAlarm()
    {
        return alarm;
    }

    public void setAlarm(ManagedObjectReference value)
    {
        alarm = value;
    }

}
