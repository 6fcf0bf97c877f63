package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *           This exception is retrieved on a failed attempt to connect to a
 *         managed entity through a gateway because the gateway did not
 *         allow that operation.
 *       
 * 
 * <p>Java class for GatewayOperationRefused complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="GatewayOperationRefused">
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
@XmlType(name = "GatewayOperationRefused")
public class GatewayOperationRefused
    extends GatewayConnectFault
    implements Serializable
{


}
