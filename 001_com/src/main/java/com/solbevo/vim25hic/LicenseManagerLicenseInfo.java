/*
 * Holds an edition key string and a list of KeyAnyValue properties, bound by field access in that
 * order.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicenseManagerLicenseInfo", propOrder = {
    "editionKey",
    "properties"
})
public class LicenseManagerLicenseInfo
    extends DynamicData
    implements Serializable
{

    protected String editionKey;
    protected List<KeyAnyValue> properties;

    public String getEditionKey() {
        return editionKey;
    }

    public void setEditionKey(String value) {
        this.editionKey = value;
    }

    // Creates an empty list on the first call and returns the live list, never null; with no
    // setter, properties are added by changing this list.
    public List<KeyAnyValue> getProperties() {
        if (properties == null) {
            properties = new ArrayList<>();
        }
        return this.properties;
    }

}
