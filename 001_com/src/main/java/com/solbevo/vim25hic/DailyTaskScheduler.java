/*
 * JAXB data object that adds an hour to what HourlyTaskScheduler holds, and is the parent of the
 * weekly and monthly schedulers named in @XmlSeeAlso.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DailyTaskScheduler", propOrder = {"hour"})
@XmlSeeAlso({WeeklyTaskScheduler.class,
    MonthlyTaskScheduler.class
})
public class DailyTaskScheduler extends HourlyTaskScheduler
implements Serializable {

    // Primitive int, so it reads as 0 when never set; no range check is made here.
    protected int hour;

    /**
     * Gets the value of the hour property.
     * 
     */
    public int getHour() {
        return hour;
    }

    /**
     * Sets the value of the hour property.
     * 
     */
    public void setHour(int value) {
        this.hour = value;
    }

}
