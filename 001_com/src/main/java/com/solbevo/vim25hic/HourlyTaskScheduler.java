/*
 * JAXB-bound scheduler data that adds one minute value to the fields inherited from
 * RecurrentTaskScheduler.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HourlyTaskScheduler", propOrder = {
    "minute"
})
@XmlSeeAlso({
    // Listing DailyTaskScheduler lets a JAXB context built from this class also bind that
    // subclass.
    DailyTaskScheduler.class
})
public class HourlyTaskScheduler
    extends RecurrentTaskScheduler
    implements Serializable
{

    // Primitive int, so it reads 0 until set and cannot be null; no range is checked.
    protected int minute;

    /**
     * Gets the value of the minute property.
     * 
     */
    public int getMinute() {
        return minute;
    }

    /**
     * Sets the value of the minute property.
     * 
     */
    public void setMinute(int value) {
        this.minute = value;
    }

}
