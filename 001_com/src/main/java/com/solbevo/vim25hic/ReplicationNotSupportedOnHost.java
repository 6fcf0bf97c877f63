package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 *  This fault is a sub-type of ReplicationFault fault.
 * 	It indicates that the underlying ESX host does not support 
 *  replication feature.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplicationNotSupportedOnHost")
public class ReplicationNotSupportedOnHost
    extends ReplicationFault
    implements Serializable
{


}
