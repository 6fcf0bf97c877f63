/*
 * Binds VmMonitorIncompatibleForFaultTolerance as a VimFault subtype that declares no fields, so
 * it serializes only inherited fault data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmMonitorIncompatibleForFaultTolerance")
public class VmMonitorIncompatibleForFaultTolerance
    extends VimFault
    implements Serializable
{


}
