/*
 * Binds the XML type VmRelayoutSuccessfulEvent to a VmEvent subclass with no fields, so only
 * inherited event data travels with it.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmRelayoutSuccessfulEvent")
public class VmRelayoutSuccessfulEvent
    extends VmEvent
    implements Serializable
{


}
