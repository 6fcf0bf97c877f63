/*
 * Request body for the SendKeys call, holding the required _this reference and a list of
 * CryptoKeyId values, written as elements in that order.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SendKeysRequestType", propOrder = {
    "_this",
    "keys"
})
public class SendKeysRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Optional: an empty or never-created list writes no keys elements at all.
    protected List<CryptoKeyId> keys;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    // Creates the list lazily, so it never returns null; with no setter, callers fill the returned
    // live list.
    public List<CryptoKeyId> getKeys() {
        if (keys == null) {
            keys = new ArrayList<CryptoKeyId>();
        }
        return this.keys;
    }

}
