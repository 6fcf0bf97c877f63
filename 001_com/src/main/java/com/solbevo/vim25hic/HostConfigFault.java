/*
 * Binds fault type HostConfigFault under VimFault with no fields of its own; @XmlSeeAlso puts its
 * seven listed subclasses into the JAXB context so each can be marshalled and unmarshalled as this
 * type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostConfigFault")
@XmlSeeAlso({
    AdminDisabled.class,
    AdminNotDisabled.class,
    ClockSkew.class,
    DisableAdminNotSupported.class,
    InvalidHostName.class,
    NoGateway.class,
    NoVirtualNic.class
})
public class HostConfigFault
    extends VimFault
    implements Serializable
{

}
