package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostNewNetworkConnectInfo complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="HostNewNetworkConnectInfo">
 *   <complexContent>
 *     <extension base="{urn:vim25}HostConnectInfoNetworkInfo">
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostNewNetworkConnectInfo")
public class HostNewNetworkConnectInfo
        extends HostConnectInfoNetworkInfo
        implements Serializable
{


}
