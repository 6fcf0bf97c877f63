/*
 * Shallow-recrypt form of the crypto spec, carrying the one new key identifier as a required
 * element, with the same shape as the deep form.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CryptoSpecShallowRecrypt", propOrder = {
    "newKeyId"
})
public class CryptoSpecShallowRecrypt extends CryptoSpec implements Serializable
{

    // This field is separate from the deep-recrypt field of the same name; the two classes share
    // only the empty base spec.
    @XmlElement(required = true)
    protected CryptoKeyId newKeyId;

    public CryptoKeyId getNewKeyId() {
        return newKeyId;
    }


    public void setNewKeyId(CryptoKeyId value) {
        this.newKeyId = value;
    }

}
