package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VimVasaProviderInfo complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="VimVasaProviderInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="provider" type="{urn:internalvim25}VimVasaProvider"/>
 *         &lt;element name="arrayState" type="{urn:internalvim25}VimVasaProviderStatePerArray" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *

 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VimVasaProviderInfo", propOrder = {
    "provider",
    "arrayState"
})
public class VimVasaProviderInfo
    extends DynamicData
    implements Serializable
{

    // provider is required and starts null, so it should be set before this info object is
    // marshalled.
    @XmlElement(required = true)
    protected VimVasaProvider provider;
    // arrayState is optional and unbounded. It stays null until getArrayState first creates it,
    // and there is no setter.
    protected List<VimVasaProviderStatePerArray> arrayState;

    /**
     * Gets the value of the provider property.
     * 
     * @return
     *     possible object is
     *     {@link VimVasaProvider }
     *     
     */
    public VimVasaProvider getProvider() {
        return provider;
    }

    /**
     * Sets the value of the provider property.
     * 
     * @param value
     *     allowed object is
     *     {@link VimVasaProvider }
     *     
     */
    public void setProvider(VimVasaProvider value) {
        this.provider = value;
    }

    /**
     * Gets the value of the arrayState property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arrayState property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArrayState().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VimVasaProviderStatePerArray }
     */
    public List<VimVasaProviderStatePerArray> getArrayState() {
        // Lazy creation means callers never get null back. An empty list marshals no arrayState
        // elements, the same as an absent list.
        if (arrayState == null) {
            arrayState = new ArrayList<>();
        }
        // This is the live list. Changes to it are part of this object, with no copy in between.
        return this.arrayState;
    }

}
