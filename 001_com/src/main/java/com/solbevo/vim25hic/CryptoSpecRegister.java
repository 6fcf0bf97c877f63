/*
 * Register form of the crypto spec. It extends the no-op spec and adds one required key
 * identifier, so it behaves as a no-op that still names a key.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CryptoSpecRegister", propOrder = {
    "cryptoKeyId"
})
public class CryptoSpecRegister extends CryptoSpecNoOp implements Serializable
{

    // This field is declared here and not inherited, since the no-op parent has no fields.
    @XmlElement(required = true)
    protected CryptoKeyId cryptoKeyId;

    public CryptoKeyId getCryptoKeyId() {
        return cryptoKeyId;
    }


    public void setCryptoKeyId(CryptoKeyId value) {
        this.cryptoKeyId = value;
    }

}
