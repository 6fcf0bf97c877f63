package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault thrown when a host with FT VMs cannot be added to a non-HA cluster.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotAddHostWithFTVmToNonHACluster")
public class CannotAddHostWithFTVmToNonHACluster
   extends HostConnectFault
   implements Serializable
{

}
