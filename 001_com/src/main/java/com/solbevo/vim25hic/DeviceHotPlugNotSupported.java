/*
 * Declares no fields of its own, so its XML content is exactly what InvalidDeviceSpec binds, under
 * a distinct type name.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DeviceHotPlugNotSupported"
)
public class DeviceHotPlugNotSupported extends InvalidDeviceSpec implements Serializable {
}
