/*
 * Adds no fields to InvalidDeviceSpec and only gives the inherited content its own XML type name.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DeviceNotFound"
)
public class DeviceNotFound extends InvalidDeviceSpec implements Serializable {
}
