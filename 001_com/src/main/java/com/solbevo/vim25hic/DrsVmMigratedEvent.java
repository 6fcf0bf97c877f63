/*
 * Subtype of VmMigratedEvent with no extra fields, so code can match it by class while reading the
 * same migration data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DrsVmMigratedEvent")
public class DrsVmMigratedEvent
    extends VmMigratedEvent
    implements Serializable
{

}
