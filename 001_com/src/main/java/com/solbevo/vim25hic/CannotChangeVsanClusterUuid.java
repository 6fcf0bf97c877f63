package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This exception is thrown when an attempt to change the UUID of a
 * VSAN cluster is made.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotChangeVsanClusterUuid")
public class CannotChangeVsanClusterUuid
   extends VsanFault
   implements Serializable
{
}
