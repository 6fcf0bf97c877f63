package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *       The FormattedHostProfilesCustomizations returns customizations in the
 *       format provided by the caller. As a special case when a host profile can
 *       be created from the specified host but was created from a different
 *       profile the entity will be set but formattedCustomization will be null.
 *       In this case the returned host profile can be saved as a new child host
 *       profile of the original host profile from which the host was created.
 *     
 * 
 * <p>Java class for FormattedHostProfilesCustomizations complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FormattedHostProfilesCustomizations">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}HostProfilesEntityCustomizations">
 *       &lt;sequence>
 *         &lt;element name="entity" type="{urn:vim25}ManagedObjectReference" minOccurs="0"/>
 *         &lt;element name="format" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="formattedCustomizations" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FormattedHostProfilesCustomizations", propOrder = {
    "entity",
    "format",
    "formattedCustomizations"
})
@XmlSeeAlso({
    // Registers this subclass with the JAXB context, so an instance of it can be marshalled or
    // unmarshalled where this base type is declared.
    HostProfileManagerExportCustomizationsResult.class
})
public class FormattedHostProfilesCustomizations
    extends HostProfilesEntityCustomizations
    implements Serializable
{

    // Optional. The class description has it set even when formattedCustomizations is absent, so
    // test this field first.
    protected ManagedObjectReference entity;
    // Required by the schema, but the setter does not check for null or empty values.
    @XmlElement(required = true)
    protected String format;
    // Required in the schema, yet the class description allows it to be null when the profile came
    // from elsewhere. Nothing here prevents null, so readers must check.
    @XmlElement(required = true)
    protected String formattedCustomizations;

    /**
     * Gets the value of the entity property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getEntity() {
        // May return null, because the element is optional.
        return entity;
    }

    /**
     * Sets the value of the entity property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

    /**
     * Gets the value of the format property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFormat() {
        return format;
    }

    /**
     * Sets the value of the format property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFormat(String value) {
        this.format = value;
    }

    /**
     * Gets the value of the formattedCustomizations property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFormattedCustomizations() {
        // May return null in the special case described for this class, even though the element is
        // marked required.
        return formattedCustomizations;
    }

    /**
     * Sets the value of the formattedCustomizations property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFormattedCustomizations(String value) {
        // Accepts null. A null value omits the element when marshalled.
        this.formattedCustomizations = value;
    }

}
