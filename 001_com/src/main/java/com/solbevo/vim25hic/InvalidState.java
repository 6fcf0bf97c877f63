/*
 * JAXB-bound VimFault subtype with no fields of its own, used as the detail bean of
 * InvalidStateFaultMsg.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidState")
@XmlSeeAlso({
    // These five classes join the JAXB context together with this one, so they are recognised when
    // binding.
    InvalidDatastoreState.class,
    InvalidHostState.class,
    MksConnectionLimitReached.class,
    NoActiveHostInCluster.class,
    VmPowerOnDisabled.class
})
public class InvalidState
    extends VimFault
    implements Serializable
{

}
