/*
 * JAXB-bound VimFault subtype with no fields, carried as the detail bean of IscsiFaultFaultMsg;
 * each of the nine IscsiFault types listed in @XmlSeeAlso extends it.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IscsiFault")
@XmlSeeAlso({
    // Listing the subclasses lets JAXB bind any of them where an IscsiFault is declared, keeping
    // the concrete type in the XML.
    IscsiFaultInvalidVnic.class,
    IscsiFaultVnicAlreadyBound.class,
    IscsiFaultVnicHasActivePaths.class,
    IscsiFaultVnicHasMultipleUplinks.class,
    IscsiFaultVnicHasNoUplinks.class,
    IscsiFaultVnicHasWrongUplink.class,
    IscsiFaultVnicIsLastPath.class,
    IscsiFaultVnicNotBound.class,
    IscsiFaultVnicNotFound.class
})
public class IscsiFault
    extends VimFault
    implements Serializable
{

}
