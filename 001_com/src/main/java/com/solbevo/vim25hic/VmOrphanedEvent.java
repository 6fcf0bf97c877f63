/*
 * An event type bound as VmOrphanedEvent; it declares no fields, so its payload is whatever
 * VmEvent holds.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmOrphanedEvent")
public class VmOrphanedEvent
    extends VmEvent
    implements Serializable
{


}
