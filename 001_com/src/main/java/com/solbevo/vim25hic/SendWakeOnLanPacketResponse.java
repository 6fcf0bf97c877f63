/*
 * Binds the SendWakeOnLanPacketResponse root element, whose body is empty, so the object holds no
 * state.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An empty type name keeps the schema type anonymous.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "SendWakeOnLanPacketResponse")
public class SendWakeOnLanPacketResponse
    implements Serializable
{


}
