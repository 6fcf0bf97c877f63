package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This exception is thrown when an attempt to reconfigure VSAN is made
 * while a cluster has HA enabled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotReconfigureVsanWhenHaEnabled")
public class CannotReconfigureVsanWhenHaEnabled
   extends VsanFault
   implements Serializable
{

}
