package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *       Thrown when trying to install a patch, but the patch is not
 *       applicable to the platform (e.g. it is already installed,
 *       a prerequisite is missing, or another patch supersedes it)
 *     
 * 
 * <p>Java class for PatchNotApplicable complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PatchNotApplicable">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VimFault">
 *       &lt;sequence>
 *         &lt;element name="patchID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PatchNotApplicable", propOrder = {
    "patchID"
})
@XmlSeeAlso({
    // Lists the subclasses so JAXB loads them with this type and can unmarshal an xsi:type naming
    // one of them; a subclass dropped here may fail to resolve.
    PatchAlreadyInstalled.class,
    PatchMissingDependencies.class,
    PatchSuperseded.class
})
public class PatchNotApplicable
    extends VimFault
    implements Serializable
{

    // Required, and inherited by every listed subclass, so each of them carries a patchID too.
    @XmlElement(required = true)
    protected String patchID;

    /**
     * Gets the value of the patchID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatchID() {
        return patchID;
    }

    /**
     * Sets the value of the patchID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatchID(String value) {
        this.patchID = value;
    }

}
