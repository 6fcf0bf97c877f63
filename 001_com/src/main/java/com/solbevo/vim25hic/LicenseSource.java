package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The data object type representing a mechanism by which features may become
 * licensed.
 * 
 * 
 * <p>Java class for LicenseSource complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LicenseSource">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}DynamicData">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicenseSource")
@XmlSeeAlso({
    // Listing the subtypes lets a JAXB context built from this type resolve them by xsi:type. A
    // new subclass must be added here, or the context must learn of it another way.
    LicenseServerSource.class,
    LocalLicenseSource.class,
    EvaluationLicenseSource.class
})
public class LicenseSource
    extends DynamicData
    implements Serializable
{

}
