/*
 * A host event with no added fields, bound to the XML type DrsResourceConfigureSyncedEvent; only
 * that name tells it apart from HostEvent.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DrsResourceConfigureSyncedEvent")
public class DrsResourceConfigureSyncedEvent
    extends HostEvent
    implements Serializable
{

}
