package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         This exception is retrieved on a failed attempt to connect to a
 *         managed entity through a gateway because the host could not be reached.
 *         The endpoint that was being talked to is the gateway, not the
 *         destination host.
 *       
 * 
 * <p>Java class for GatewayHostNotReachable complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="GatewayHostNotReachable">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}GatewayToHostConnectFault">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GatewayHostNotReachable")
public class GatewayHostNotReachable
    extends GatewayToHostConnectFault
    implements Serializable
{


}
