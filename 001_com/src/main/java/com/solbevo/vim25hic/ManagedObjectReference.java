/*
 * Unlike most beans here, this extends no base type. All three strings are stored as given, and
 * JAXB writes one element with value as its text and type and serverGuid as attributes.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Names one object on the server: the element text is its id (value), the type attribute its managed type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ManagedObjectReference", propOrder = {
    "value"
})
public class ManagedObjectReference
    implements Serializable
{

    // XmlValue makes this field the element text, which is why propOrder lists only value and not
    // the two attributes.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "type")
    protected String type;
    // When serverGuid is null, JAXB leaves the attribute out of the output.
    @XmlAttribute(name = "serverGuid")
    protected String serverGuid;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getServerGuid() {
        return serverGuid;
    }

    public void setServerGuid(String value) {
        this.serverGuid = value;
    }

}
