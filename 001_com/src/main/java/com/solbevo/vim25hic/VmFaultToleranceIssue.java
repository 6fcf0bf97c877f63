/*
 * Fault bean extending VimFault with no fields; its XmlSeeAlso brings the five listed secondary-VM
 * fault subtypes into the JAXB context so each can be bound as itself.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmFaultToleranceIssue")
@XmlSeeAlso({
    InvalidOperationOnSecondaryVm.class,
    SecondaryVmAlreadyDisabled.class,
    SecondaryVmAlreadyEnabled.class,
    SecondaryVmAlreadyRegistered.class,
    SecondaryVmNotRegistered.class
})
public class VmFaultToleranceIssue
    extends VimFault
    implements Serializable
{

}
