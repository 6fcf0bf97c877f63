/*
 * Fault bean extending VimFault with no fields of its own. Its XmlSeeAlso brings the eight listed
 * fault subtypes into the JAXB context, so each can be bound where a VmConfigFault is expected.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmConfigFault")
@XmlSeeAlso({
    CannotDisableSnapshot.class,
    CbrcDeviceBackingNotSupported.class,
    EightHostLimitViolated.class,
    MemoryHotPlugNotSupported.class,
    NoCompatibleHardAffinityHost.class,
    NoCompatibleSoftAffinityHost.class,
    UnsupportedDatastore.class,
    UnsupportedVmxLocation.class
})
public class VmConfigFault
    extends VimFault
    implements Serializable
{

}
