package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The host being moved in a cluster contains fault tolerant VMs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotMoveHostWithFaultToleranceVm")
public class CannotMoveHostWithFaultToleranceVm
   extends VimFault
   implements Serializable
{

}
