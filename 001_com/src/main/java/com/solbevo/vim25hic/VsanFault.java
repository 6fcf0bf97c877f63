/*
 * Binds the schema type VsanFault, a VimFault subclass with no fields, carried as fault detail by
 * VsanFaultFaultMsg.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VsanFault")
@XmlSeeAlso({
    // Listing the three subclasses puts them in the JAXB context, so the fault detail can
    // unmarshal as any of them through xsi:type.
    CannotChangeVsanClusterUuid.class,
    CannotChangeVsanNodeUuid.class,
    CannotReconfigureVsanWhenHaEnabled.class
})
public class VsanFault
    extends VimFault
    implements Serializable
{

}
