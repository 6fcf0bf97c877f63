/*
 * A subtype of SessionEvent with no fields of its own; its XML carries only the inherited content
 * under this type name.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerStartedSessionEvent")
public class ServerStartedSessionEvent
    extends SessionEvent
    implements Serializable
{


}
