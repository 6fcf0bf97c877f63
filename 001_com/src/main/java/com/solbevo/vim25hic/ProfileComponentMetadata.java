package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileComponentMetadata complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileComponentMetadata">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="id" type="{urn:vim25}ExtendedElementDescription"/>
 *         &lt;element name="profileCategory" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="profileTypeNames" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *         &lt;element name="profilePaths" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileComponentMetadata", propOrder = { "id",
        "profileCategory", "profileTypeNames", "profilePaths" })
public class ProfileComponentMetadata extends DynamicData implements
        Serializable {

    // All four elements are marked required, but that mark only shapes the schema. Marshalling
    // with a null id or profileCategory simply leaves the element out, so callers must fill every
    // field before sending.
    @XmlElement(required = true)
    protected ExtendedElementDescription id;
    @XmlElement(required = true)
    protected String profileCategory;
    // Both lists need at least one entry to satisfy the schema. An empty list and a null list both
    // marshal to no elements at all, and nothing here rejects either.
    @XmlElement(required = true)
    protected List<String> profileTypeNames;
    @XmlElement(required = true)
    protected List<String> profilePaths;

    /**
     * Gets the value of the id property.
     * 
     * @return possible object is {@link ExtendedElementDescription }
     * 
     */
    public ExtendedElementDescription getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *            allowed object is {@link ExtendedElementDescription }
     * 
     */
    public void setId(ExtendedElementDescription value) {
        this.id = value;
    }

    /**
     * Gets the value of the profileCategory property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProfileCategory() {
        return profileCategory;
    }

    /**
     * Sets the value of the profileCategory property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setProfileCategory(String value) {
        this.profileCategory = value;
    }

    /**
     * Gets the value of the profileTypeNames property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the profileTypeNames property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getProfileTypeNames().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getProfileTypeNames() {
        // With field access JAXB reads and writes the field directly and never calls this getter.
        // A list nobody asked for therefore stays null, which marshals the same as empty.
        if (profileTypeNames == null) {
            profileTypeNames = new ArrayList<String>();
        }
        return this.profileTypeNames;
    }

    /**
     * Gets the value of the profilePaths property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the profilePaths property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getProfilePaths().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getProfilePaths() {
        // Entries keep their insertion order when written. They always come after every
        // profileTypeNames entry, because propOrder fixes that order rather than the field
        // declaration order.
        if (profilePaths == null) {
            profilePaths = new ArrayList<String>();
        }
        return this.profilePaths;
    }

}
