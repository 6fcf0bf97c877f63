/*
 * Subtype of VmPoweredOnEvent with no extra fields, so code can match it by class while reading
 * the same power-on data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DrsVmPoweredOnEvent")
public class DrsVmPoweredOnEvent
    extends VmPoweredOnEvent
    implements Serializable
{

}
