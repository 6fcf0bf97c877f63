package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This fault is thrown when a client tries to release a license key that it does
 * not own.
 * 
 * 
 * <p>Java class for LicenseKeyEntityMismatch complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LicenseKeyEntityMismatch">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}NotEnoughLicenses">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicenseKeyEntityMismatch")
public class LicenseKeyEntityMismatch
    extends NotEnoughLicenses
    implements Serializable
{

}
