/*
 * Fault type bound to the DiskIsLastRemainingNonSSD XML type; it adds no fields beyond those of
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
@XmlType(name = "DiskIsLastRemainingNonSSD")
public class DiskIsLastRemainingNonSSD
    extends VsanDiskFault implements Serializable
{


}
