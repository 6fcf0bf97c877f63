/*
 * Root element for the SendKeysResponse message, holding a list of CryptoKeyResult entries in
 * returnval.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "SendKeysResponse")
public class SendKeysResponse
    implements Serializable
{

    protected List<CryptoKeyResult> returnval;

    // Never returns null because an empty list is created on first access. The list returned is
    // the field itself, so changes to it persist and are marshalled.
    public List<CryptoKeyResult> getReturnval() {
        if (returnval == null) {
            returnval = new ArrayList<CryptoKeyResult>();
        }
        return this.returnval;
    }

}
