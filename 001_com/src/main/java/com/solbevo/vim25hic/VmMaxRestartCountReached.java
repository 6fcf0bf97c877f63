/*
 * Maps the XML type VmMaxRestartCountReached onto a VmEvent subclass with no fields of its own, so
 * only inherited event data is serialized.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmMaxRestartCountReached")
public class VmMaxRestartCountReached extends VmEvent
    implements Serializable
{


}
