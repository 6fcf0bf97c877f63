package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileHostProfileEngineHostProfileManagerProfileCategoryMetaArray
 * complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileHostProfileEngineHostProfileManagerProfileCategoryMetaArray">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="profileCategoryMeta" type="{urn:vim25}ProfileCategoryMetadata" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileHostProfileEngineHostProfileManagerProfileCategoryMetaArray", propOrder = { "profileCategoryMeta" })
public class ProfileHostProfileEngineHostProfileManagerProfileCategoryMetaArray
        extends DynamicData implements Serializable {

    // The schema requires at least one category entry. Nothing here enforces it, and an empty list
    // writes no profileCategoryMeta elements.
    @XmlElement(required = true)
    protected List<ProfileCategoryMetadata> profileCategoryMeta;

    /**
     * Gets the value of the profileCategoryMeta property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the profileCategoryMeta property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getProfileCategoryMeta().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProfileCategoryMetadata }
     * 
     * 
     */
    public List<ProfileCategoryMetadata> getProfileCategoryMeta() {
        // The list is created on first call. Null and empty produce the same XML, so callers
        // cannot tell them apart after marshalling.
        if (profileCategoryMeta == null) {
            profileCategoryMeta = new ArrayList<ProfileCategoryMetadata>();
        }
        return this.profileCategoryMeta;
    }

}
