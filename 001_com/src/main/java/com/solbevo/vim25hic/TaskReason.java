package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TaskReason complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TaskReason">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}DynamicData">
 *       &lt;sequence>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskReason")
@XmlSeeAlso({
    // These four subclasses are registered with the JAXB context. A TaskReason subtype left off
    // this list could not be bound by its xsi:type.
    TaskReasonSystem.class,
    TaskReasonUser.class,
    TaskReasonAlarm.class,
    TaskReasonSchedule.class
})
public class TaskReason
    extends DynamicData
    implements Serializable
{


}
