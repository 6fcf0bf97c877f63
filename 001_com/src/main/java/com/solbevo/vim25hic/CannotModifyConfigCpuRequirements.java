package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Migration fault thrown when the VM's configured CPU requirements
 * cannot be modified.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotModifyConfigCpuRequirements")
public class CannotModifyConfigCpuRequirements
   extends MigrationFault
   implements Serializable
{

}
