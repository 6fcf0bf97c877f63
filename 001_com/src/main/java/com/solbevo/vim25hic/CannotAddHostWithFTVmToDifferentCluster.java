package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault thrown when a host with FT VMs cannot be added to a different cluster.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotAddHostWithFTVmToDifferentCluster")
public class CannotAddHostWithFTVmToDifferentCluster
   extends HostConnectFault
   implements Serializable
{
}
