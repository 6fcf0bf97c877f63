package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileHostHostCustomizationOperationIssues complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileHostHostCustomizationOperationIssues">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="warnings" type="{urn:vim25}LocalizableMessage" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="errors" type="{urn:vim25}LocalizableMessage" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileHostHostCustomizationOperationIssues", propOrder = {
        "warnings", "errors" })
public class ProfileHostHostCustomizationOperationIssues extends DynamicData
        implements Serializable {

    // Both lists are optional and independent. An object with neither warnings nor errors marshals
    // to an element with no children.
    protected List<LocalizableMessage> warnings;
    // Errors always follow warnings in the XML, because propOrder lists warnings first, whatever
    // order the lists are filled in.
    protected List<LocalizableMessage> errors;

    /**
     * Gets the value of the warnings property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the warnings property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getWarnings().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LocalizableMessage }
     * 
     * 
     */
    public List<LocalizableMessage> getWarnings() {
        // Reading through the getter never yields null, but the field itself may still be null
        // when JAXB writes it.
        if (warnings == null) {
            warnings = new ArrayList<LocalizableMessage>();
        }
        return this.warnings;
    }

    /**
     * Gets the value of the errors property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the errors property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getErrors().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LocalizableMessage }
     * 
     * 
     */
    public List<LocalizableMessage> getErrors() {
        // This follows the same lazy pattern as warnings, and the two lists are separate objects.
        if (errors == null) {
            errors = new ArrayList<LocalizableMessage>();
        }
        return this.errors;
    }

}
