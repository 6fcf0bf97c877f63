/*
 * Adds no fields to ScheduledTaskEvent and only gives JAXB a separate class for the
 * ScheduledTaskCompletedEvent XML type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScheduledTaskCompletedEvent")
public class ScheduledTaskCompletedEvent
    extends ScheduledTaskEvent
    implements Serializable
{


}
