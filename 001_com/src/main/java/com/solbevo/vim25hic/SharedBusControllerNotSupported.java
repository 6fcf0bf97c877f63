/*
 * Schema type SharedBusControllerNotSupported, which adds no fields to DeviceNotSupported; only
 * its XML type name differs, and all of its data is inherited.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "SharedBusControllerNotSupported"
)
public class SharedBusControllerNotSupported extends DeviceNotSupported implements Serializable {
}
