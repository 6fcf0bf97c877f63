package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds nothing to InvalidDeviceSpec; only the XML type name "DeviceUnsupportedForVmPlatform"
 * differs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DeviceUnsupportedForVmPlatform"
)
public class DeviceUnsupportedForVmPlatform extends InvalidDeviceSpec implements Serializable {
}
