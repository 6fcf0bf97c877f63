/*
 * A VmEvent subtype declaring no fields, bound as VmRemoteConsoleConnectedEvent; its XML content
 * is the inherited event data alone.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmRemoteConsoleConnectedEvent")
public class VmRemoteConsoleConnectedEvent
    extends VmEvent
    implements Serializable
{


}
