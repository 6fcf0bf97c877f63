package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A fault that indicates cannot migrate a VM with a native delta disk.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotMoveVmWithNativeDeltaDisk")
public class CannotMoveVmWithNativeDeltaDisk
   extends MigrationFault
   implements Serializable
{

}
