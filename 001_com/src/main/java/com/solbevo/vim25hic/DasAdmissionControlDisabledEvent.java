/*
 * Field-less JAXB subtype of ClusterEvent; only its XML type name,
 * DasAdmissionControlDisabledEvent, sets it apart when marshalled.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DasAdmissionControlDisabledEvent")
public class DasAdmissionControlDisabledEvent extends ClusterEvent
implements Serializable {


}
