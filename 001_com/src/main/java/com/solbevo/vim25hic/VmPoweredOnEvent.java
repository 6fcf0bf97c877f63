/*
 * Empty event subtype of VmEvent whose XmlSeeAlso registers the two listed subclasses, so JAXB can
 * bind them as themselves.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmPoweredOnEvent")
@XmlSeeAlso({
    DrsVmPoweredOnEvent.class,
    VmRestartedOnAlternateHostEvent.class
})
public class VmPoweredOnEvent
    extends VmEvent
    implements Serializable
{

}
