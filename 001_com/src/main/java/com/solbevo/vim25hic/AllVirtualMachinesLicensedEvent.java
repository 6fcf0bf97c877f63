/*
 * Declares no fields; it only gives the XML type AllVirtualMachinesLicensedEvent its own subclass
 * of the license event.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AllVirtualMachinesLicensedEvent")
public class AllVirtualMachinesLicensedEvent
    extends LicenseEvent
    implements Serializable
{


}
