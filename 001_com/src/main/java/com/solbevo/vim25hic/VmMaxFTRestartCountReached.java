/*
 * Binds the XML type VmMaxFTRestartCountReached to a VmEvent subclass with no fields, so it
 * carries only inherited event data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmMaxFTRestartCountReached")
public class VmMaxFTRestartCountReached extends VmEvent
    implements Serializable
{


}
