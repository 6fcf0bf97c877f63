package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VirtualCdromAtapiBackingOption complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="VirtualCdromAtapiBackingOption">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VirtualDeviceDeviceBackingOption">
 *       &lt;sequence>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *

 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualCdromAtapiBackingOption")
public class VirtualCdromAtapiBackingOption
    extends VirtualDeviceDeviceBackingOption
    implements Serializable
{


}
