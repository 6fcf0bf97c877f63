/*
 * Names a cluster event DrsRecoveredFromFailureEvent in XML; it adds no fields, so its content is
 * what ClusterEvent already holds.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DrsRecoveredFromFailureEvent")
public class DrsRecoveredFromFailureEvent
    extends ClusterEvent
    implements Serializable
{

}
