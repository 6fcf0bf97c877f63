package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * VMotion interface not enabled on source host
 * 
 * <p>Java class for VmotionInterfaceNotEnabled complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VmotionInterfaceNotEnabled">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}HostPowerOpFailed">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmotionInterfaceNotEnabled")
public class VmotionInterfaceNotEnabled
    extends HostPowerOpFailed
    implements Serializable
{


}
