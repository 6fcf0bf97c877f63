/*
 * Fault type bound to the DisconnectedHostsBlockingEVC XML type; it adds nothing beyond the fields
 * of EVCConfigFault.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means inherited state is bound directly from fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisconnectedHostsBlockingEVC")
public class DisconnectedHostsBlockingEVC
    extends EVCConfigFault implements Serializable
{


}
