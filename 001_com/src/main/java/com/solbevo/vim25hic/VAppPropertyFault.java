/*
 * Maps the XML VAppPropertyFault type as a VimFault subtype without fields; @XmlSeeAlso registers
 * the five listed subtypes so JAXB can unmarshal a fault into the matching subclass.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VAppPropertyFault")
@XmlSeeAlso({
    InvalidNetworkInType.class,
    MissingIpPool.class,
    MissingNetworkIpConfig.class,
    NoAvailableIp.class,
    NoVcManagedIpConfigured.class
})
public class VAppPropertyFault
    extends VimFault
    implements Serializable
{

}
