/*
 * Request body for the SendKeysWithRefCnt call. It holds the required _this reference, an optional
 * list of CryptoKeyId values and a required tag string, written as elements in that order.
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
@XmlType(name = "SendKeysWithRefCntRequestType", propOrder = {
    "_this",
    "keys",
    "tag"
})
public class SendKeysWithRefCntRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Has no setter; getKeys creates the list on first use and callers add keys to the list it
    // returns, so it is never null once read.
    protected List<CryptoKeyId> keys;
    // Required by the schema, but setTag stores any value, null included, so callers must set it
    // before marshalling.
    @XmlElement(required = true)
    protected String tag;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public List<CryptoKeyId> getKeys() {
        if (keys == null) {
            keys = new ArrayList<CryptoKeyId>();
        }
        return this.keys;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String value) {
        this.tag = value;
    }

}
