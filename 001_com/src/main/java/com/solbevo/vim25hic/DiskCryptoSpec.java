package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Crypto settings for a disk, in the order parent, then crypto.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiskCryptoSpec", propOrder = {
    "parent",
    "crypto"
})
public class DiskCryptoSpec
    extends DynamicData implements Serializable
{

    // Optional and of the same type, so specs can form a chain. Null ends the chain, and nothing
    // here stops a cycle.
    protected DiskCryptoSpec parent;
    // Required crypto settings for this level of the chain.
    @XmlElement(required = true)
    protected CryptoSpec crypto;

    /**
     * Gets the value of the parent property.
     * 
     * @return
     *     possible object is
     *     {@link DiskCryptoSpec }
     *     
     */
    public DiskCryptoSpec getParent() {
        return parent;
    }

    /**
     * Sets the value of the parent property.
     * 
     * @param value
     *     allowed object is
     *     {@link DiskCryptoSpec }
     *     
     */
    public void setParent(DiskCryptoSpec value) {
        this.parent = value;
    }

    /**
     * Gets the value of the crypto property.
     * 
     * @return
     *     possible object is
     *     {@link CryptoSpec }
     *     
     */
    public CryptoSpec getCrypto() {
        return crypto;
    }

    /**
     * Sets the value of the crypto property.
     * 
     * @param value
     *     allowed object is
     *     {@link CryptoSpec }
     *     
     */
    public void setCrypto(CryptoSpec value) {
        this.crypto = value;
    }

}
