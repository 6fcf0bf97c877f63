/*
 * JAXB-bound request that holds a target reference and a list of CryptoKeyPlain entries. With
 * field access, JAXB reads and writes the fields directly, and propOrder writes _this before keys.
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
@XmlType(name = "AddKeysRequestType", propOrder = { "_this", "keys" })
public class AddKeysRequestType implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    protected List<CryptoKeyPlain> keys;

    public ManagedObjectReference getThis()
    {
        return _this;
    }

    public void setThis(ManagedObjectReference value)
    {
        _this = value;
    }

    // There is no setter for keys, so callers add entries to the live list returned here. A null
    // list is replaced by an empty one first, so this never returns null.
    public List<CryptoKeyPlain> getKeys()
    {
        if (keys == null) {
            keys = new ArrayList<>();
        }
        return keys;
    }

}
