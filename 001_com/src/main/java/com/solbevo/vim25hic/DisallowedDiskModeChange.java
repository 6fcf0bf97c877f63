/*
 * Fault type bound to the DisallowedDiskModeChange XML type; it adds no fields to those inherited
 * from InvalidDeviceSpec.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means any inherited state is bound directly from fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisallowedDiskModeChange")
public class DisallowedDiskModeChange
    extends InvalidDeviceSpec implements Serializable
{


}
