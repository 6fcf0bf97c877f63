/*
 * TaskScheduler subtype that adds one integer minute element, bound through the field with a plain
 * getter and setter.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AfterStartupTaskScheduler", propOrder = { "minute" })
public class AfterStartupTaskScheduler extends TaskScheduler implements Serializable
{

    // As a primitive int, an unset minute reads and marshals as 0.
    protected int minute;

    public int getMinute()
    {
        return minute;
    }

    public void setMinute(int value)
    {
        minute = value;
    }

}
