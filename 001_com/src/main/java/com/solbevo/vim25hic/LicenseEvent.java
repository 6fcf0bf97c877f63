/*
 * Base JAXB type for license events, extending Event without adding any fields of its own.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicenseEvent")
@XmlSeeAlso({
    // XmlSeeAlso puts these seven subclasses into the same JAXB context, so an xsi:type naming any
    // of them unmarshals to that class.
    AllVirtualMachinesLicensedEvent.class,
    LicenseRestrictedEvent.class,
    LicenseServerAvailableEvent.class,
    LicenseServerUnavailableEvent.class,
    NoLicenseEvent.class,
    ServerLicenseExpiredEvent.class,
    UnlicensedVirtualMachinesFoundEvent.class
})
public class LicenseEvent
    extends Event
    implements Serializable
{

}
