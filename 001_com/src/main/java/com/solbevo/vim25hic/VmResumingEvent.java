/*
 * A VmEvent subtype without fields, mapped to VmResumingEvent, so only inherited event fields are
 * serialized.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmResumingEvent")
public class VmResumingEvent
    extends VmEvent
    implements Serializable
{


}
