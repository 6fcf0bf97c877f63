/*
 * Binds the XML type ClusterEnterMaintenanceResult to a DynamicData subclass that declares no
 * fields of its own.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClusterEnterMaintenanceResult")
public class ClusterEnterMaintenanceResult
    extends DynamicData
    implements Serializable
{

}
