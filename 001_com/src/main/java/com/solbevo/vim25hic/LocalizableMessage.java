/*
 * JAXB bean of two strings, key then message, bound straight through the fields; the setters store
 * any value, null included, with no checks.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One message of a fault: its key and the text in the server's locale.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LocalizableMessage", propOrder = {
    "key",
    "message"
})
public class LocalizableMessage
    extends DynamicData
    implements Serializable
{

    // A null field is left out of the output by JAXB rather than written as an empty element.
    protected String key;
    protected String message;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

}
