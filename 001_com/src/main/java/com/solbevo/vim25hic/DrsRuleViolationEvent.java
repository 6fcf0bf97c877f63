/*
 * Subclass of VmEvent with no fields of its own, serialized under the XML type name
 * DrsRuleViolationEvent.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DrsRuleViolationEvent")
public class DrsRuleViolationEvent
    extends VmEvent
    implements Serializable
{

}
