/*
 * Binds GeneralEvent beneath Event with no fields of its own.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GeneralEvent")
@XmlSeeAlso({
    // Registering these six classes makes any JAXB context that includes GeneralEvent able to
    // unmarshal each of them from its xsi:type rather than as this base.
    GeneralHostErrorEvent.class,
    GeneralHostInfoEvent.class,
    GeneralHostWarningEvent.class,
    GeneralUserEvent.class,
    GeneralVmErrorEvent.class,
    GeneralVmInfoEvent.class
})
public class GeneralEvent
    extends Event
    implements Serializable
{

}
