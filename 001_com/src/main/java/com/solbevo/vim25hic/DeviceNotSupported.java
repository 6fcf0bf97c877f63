/*
 * Binds DeviceNotSupported as a field-less VimFault subclass that is the base of the seven fault
 * types listed below.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceNotSupported")
@XmlSeeAlso({
    // JAXB adds all seven listed classes to any context that binds this one, so their xsi:type
    // names resolve.
    DeviceBackingNotSupported.class,
    DeviceControllerNotSupported.class,
    DigestNotSupported.class,
    NonPersistentDisksNotSupported.class,
    RemoteDeviceNotSupported.class,
    SharedBusControllerNotSupported.class,
    VirtualEthernetCardNotSupported.class
})
public class DeviceNotSupported
    extends VimFault
    implements Serializable
{

}
