/*
 * Fault type bound to the DiskHasPartitions XML type; it adds no fields to those inherited from
 * VsanDiskFault.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means inherited state is bound directly from fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiskHasPartitions")
public class DiskHasPartitions
    extends VsanDiskFault
    implements Serializable
{


}
