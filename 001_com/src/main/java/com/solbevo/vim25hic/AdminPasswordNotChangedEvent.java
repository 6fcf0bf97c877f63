/*
 * Event type that adds nothing to HostEvent. It differs from its parent only by the XML type name
 * AdminPasswordNotChangedEvent.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdminPasswordNotChangedEvent")
public class AdminPasswordNotChangedEvent extends HostEvent implements Serializable
{

}
