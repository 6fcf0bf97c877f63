/*
 * JAXB-bound argument bean for unregistering an extension: a required target reference followed by
 * the required extension key string, in propOrder sequence.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnregisterExtensionRequestType", propOrder = {"_this", "extensionKey"})
public class UnregisterExtensionRequestType implements Serializable {

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // JAXB reads and writes this field directly under FIELD access; the key is not checked for
    // format or null.
    @XmlElement(required = true)
    protected String extensionKey;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getExtensionKey() {
        return extensionKey;
    }

    // Stores the key as given, with no validation.
    public void setExtensionKey(String value) {
        this.extensionKey = value;
    }
}
