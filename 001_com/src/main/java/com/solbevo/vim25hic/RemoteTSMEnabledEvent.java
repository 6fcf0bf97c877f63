/*
 * Adds no fields to HostEvent; it differs only in its JAXB type name, RemoteTSMEnabledEvent.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoteTSMEnabledEvent")
public class RemoteTSMEnabledEvent extends HostEvent implements Serializable
{

}
