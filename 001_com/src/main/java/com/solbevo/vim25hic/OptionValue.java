/*
 * Binds a key/value pair to XML through JAXB, on top of DynamicData, writing key before value.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OptionValue", propOrder = {
    "key",
    "value"
})
public class OptionValue
    extends DynamicData
    implements Serializable
{

    protected String key;
    // Typed as Object, so any value can be held, and callers must check or cast its runtime type
    // after getValue.
    protected Object value;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
