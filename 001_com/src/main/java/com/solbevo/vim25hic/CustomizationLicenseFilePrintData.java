/*
 * License data holding a required mode and an optional user count, written by JAXB in that order.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomizationLicenseFilePrintData", propOrder = {
    "autoMode",
    "autoUsers"
})
public class CustomizationLicenseFilePrintData extends DynamicData implements Serializable
{

    // The enum is mapped to an xsd:string, so its string value goes into the XML and an unknown
    // string will not map to a constant.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected CustomizationLicenseDataMode autoMode;
    // This is a boxed Integer, so null means the element was absent; a primitive would have read
    // as 0.
    protected Integer autoUsers;

    public CustomizationLicenseDataMode getAutoMode() {
        return autoMode;
    }


    public void setAutoMode(CustomizationLicenseDataMode value) {
        this.autoMode = value;
    }

    public Integer getAutoUsers() {
        return autoUsers;
    }


    public void setAutoUsers(Integer value) {
        this.autoUsers = value;
    }

}
