package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault Tolerance VM turned Secondary VM is disabled
 * 
 * <p>Java class for VmSecondaryDisabledEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VmSecondaryDisabledEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VmEvent">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmSecondaryDisabledEvent")
public class VmSecondaryDisabledEvent
    extends VmEvent
    implements Serializable
{


}
