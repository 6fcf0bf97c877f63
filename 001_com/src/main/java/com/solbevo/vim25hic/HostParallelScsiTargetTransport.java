package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostParallelScsiTargetTransport complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="HostParallelScsiTargetTransport">
 *   <complexContent>
 *     <extension base="{urn:vim25}HostTargetTransport">
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostParallelScsiTargetTransport")
public class HostParallelScsiTargetTransport
    extends HostTargetTransport
    implements Serializable
{


}
