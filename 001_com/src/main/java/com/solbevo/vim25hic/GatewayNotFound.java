package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         When connecting to an ESX/ESXi remotely using vCenter Server
 *         as a gateway, this exception is thrown when the gateway host
 *         could not be found.
 *       
 * 
 * <p>Java class for GatewayNotFound complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="GatewayNotFound">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}GatewayConnectFault">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GatewayNotFound")
public class GatewayNotFound
    extends GatewayConnectFault
    implements Serializable
{


}
