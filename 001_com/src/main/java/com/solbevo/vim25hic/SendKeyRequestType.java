/*
 * Request body for the SendKey call. _this names the target object and key holds the CryptoKeyId
 * to send, and the two are written as elements in that order.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SendKeyRequestType", propOrder = {
    "_this",
    "key"
})
public class SendKeyRequestType
    implements Serializable
{

    // Both fields are required by the schema, but neither setter checks for null. _this is named
    // that way because this is a Java keyword.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected CryptoKeyId key;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public CryptoKeyId getKey() {
        return key;
    }

    public void setKey(CryptoKeyId value) {
        this.key = value;
    }

}
