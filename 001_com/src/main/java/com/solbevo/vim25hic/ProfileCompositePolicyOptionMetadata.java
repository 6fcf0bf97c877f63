package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileCompositePolicyOptionMetadata complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileCompositePolicyOptionMetadata">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}ProfilePolicyOptionMetadata">
 *       &lt;sequence>
 *         &lt;element name="option" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileCompositePolicyOptionMetadata", propOrder = { "option" })
public class ProfileCompositePolicyOptionMetadata extends
        ProfilePolicyOptionMetadata implements Serializable {

    // The schema marks this list required with no minimum of zero, so at least one option string
    // is expected. Nothing here checks that, and an empty list marshals to no option elements.
    @XmlElement(required = true)
    protected List<String> option;

    /**
     * Gets the value of the option property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the option property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getOption().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getOption() {
        // The first call replaces a null field with an empty list. From then on the field is never
        // null again for this object.
        if (option == null) {
            option = new ArrayList<String>();
        }
        return this.option;
    }

}
