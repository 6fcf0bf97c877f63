/*
 * Maps the XML VirtualDeviceDeviceBackingOption type as a DynamicData subtype that adds no fields.
 * @XmlSeeAlso registers six CD-ROM, ethernet card and floppy backing option subtypes, so an
 * element naming one of them unmarshals to that subclass.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualDeviceDeviceBackingOption")
@XmlSeeAlso({
    VirtualCdromAtapiBackingOption.class,
    VirtualCdromPassthroughBackingOption.class,
    VirtualCdromRemoteAtapiBackingOption.class,
    VirtualEthernetCardLegacyNetworkBackingOption.class,
    VirtualEthernetCardNetworkBackingOption.class,
    VirtualFloppyDeviceBackingOption.class
})
public class VirtualDeviceDeviceBackingOption
    extends DynamicData
    implements Serializable
{

}
