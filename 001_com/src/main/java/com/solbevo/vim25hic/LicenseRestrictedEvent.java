package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This is logged when an action to be carried out violates a restricted license term.
 * 
 * 
 * <p>Java class for LicenseRestrictedEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LicenseRestrictedEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}LicenseEvent">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicenseRestrictedEvent")
public class LicenseRestrictedEvent
    extends LicenseEvent
    implements Serializable
{

}
