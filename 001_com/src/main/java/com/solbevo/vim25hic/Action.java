/*
 * Base type with no fields for the listed action subclasses. @XmlSeeAlso registers them in the
 * JAXB context, so any of them can be bound where an Action is expected.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Action")
@XmlSeeAlso({
    MethodAction.class,
    SendEmailAction.class,
    SendSNMPAction.class,
    RunScriptAction.class,
    CreateTaskAction.class
})
public class Action
    extends DynamicData
    implements Serializable
{


}
