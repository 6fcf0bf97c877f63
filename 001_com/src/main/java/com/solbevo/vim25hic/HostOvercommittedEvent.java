package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostOvercommittedEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="HostOvercommittedEvent">
 *   <complexContent>
 *     <extension base="{urn:vim25}ClusterOvercommittedEvent">
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostOvercommittedEvent")
public class HostOvercommittedEvent
    extends ClusterOvercommittedEvent
    implements Serializable
{


}
