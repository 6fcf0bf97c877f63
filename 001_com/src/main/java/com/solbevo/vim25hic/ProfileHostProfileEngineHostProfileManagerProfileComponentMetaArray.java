package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileHostProfileEngineHostProfileManagerProfileComponentMetaArray
 * complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileHostProfileEngineHostProfileManagerProfileComponentMetaArray">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="profileComponentMeta" type="{urn:vim25}ProfileComponentMetadata" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileHostProfileEngineHostProfileManagerProfileComponentMetaArray", propOrder = { "profileComponentMeta" })
public class ProfileHostProfileEngineHostProfileManagerProfileComponentMetaArray
        extends DynamicData implements Serializable {

    // The schema requires at least one component entry. An empty list is accepted here and writes
    // no profileComponentMeta elements.
    @XmlElement(required = true)
    protected List<ProfileComponentMetadata> profileComponentMeta;

    /**
     * Gets the value of the profileComponentMeta property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the profileComponentMeta property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getProfileComponentMeta().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProfileComponentMetadata }
     * 
     * 
     */
    public List<ProfileComponentMetadata> getProfileComponentMeta() {
        // This returns the live list; entries are written in insertion order.
        if (profileComponentMeta == null) {
            profileComponentMeta = new ArrayList<ProfileComponentMetadata>();
        }
        return this.profileComponentMeta;
    }

}
