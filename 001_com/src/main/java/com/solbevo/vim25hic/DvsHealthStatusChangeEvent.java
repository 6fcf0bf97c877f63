/*
 * Binds DvsHealthStatusChangeEvent beneath DvsEvent, adding no fields of its own.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DvsHealthStatusChangeEvent")
@XmlSeeAlso({
    // These six event classes join any JAXB context that includes this type, so elements tagged
    // with their xsi:type unmarshal to the matching subclass instead of this base.
    TeamingMatchEvent.class,
    TeamingMisMatchEvent.class,
    UplinkPortMtuNotSupportEvent.class,
    UplinkPortMtuSupportEvent.class,
    UplinkPortVlanTrunkedEvent.class,
    UplinkPortVlanUntrunkedEvent.class
})
public class DvsHealthStatusChangeEvent
    extends DvsEvent
    implements Serializable
{

}
