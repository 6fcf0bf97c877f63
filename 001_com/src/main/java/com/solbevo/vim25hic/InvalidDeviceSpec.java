/*
 * JAXB-bound VimFault subtype with no fields of its own that names seven related types for the
 * JAXB context.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidDeviceSpec")
@XmlSeeAlso({
    // Each class listed here is loaded into the JAXB context along with this one, so JAXB
    // recognises it when binding.
    DeviceHotPlugNotSupported.class,
    DeviceNotFound.class,
    DeviceUnsupportedForVmPlatform.class,
    DisallowedDiskModeChange.class,
    InvalidDeviceBacking.class,
    InvalidDeviceOperation.class,
    MissingController.class
})
public class InvalidDeviceSpec
    extends VimFault
    implements Serializable
{

}
