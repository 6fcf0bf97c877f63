package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileHostProfileEngineHostProfileManagerProfileMetaArray
 * complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileHostProfileEngineHostProfileManagerProfileMetaArray">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="profileMeta" type="{urn:vim25}ProfileMetadata" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileHostProfileEngineHostProfileManagerProfileMetaArray", propOrder = { "profileMeta" })
public class ProfileHostProfileEngineHostProfileManagerProfileMetaArray extends
        DynamicData implements Serializable {

    // The schema requires at least one profile entry. Nothing stops an empty list, which marshals
    // to no profileMeta elements.
    @XmlElement(required = true)
    protected List<ProfileMetadata> profileMeta;

    /**
     * Gets the value of the profileMeta property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the profileMeta property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getProfileMeta().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProfileMetadata }
     * 
     * 
     */
    public List<ProfileMetadata> getProfileMeta() {
        // The field stays null until this getter runs, and modifications to the result are kept.
        if (profileMeta == null) {
            profileMeta = new ArrayList<ProfileMetadata>();
        }
        return this.profileMeta;
    }

}
