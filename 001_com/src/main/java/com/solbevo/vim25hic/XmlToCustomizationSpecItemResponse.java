/*
 * Root element XmlToCustomizationSpecItemResponse holding one required CustomizationSpecItem,
 * returnval, in an anonymous XML type; JAXB fills and reads the field directly because access is
 * FIELD.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "XmlToCustomizationSpecItemResponse")
public class XmlToCustomizationSpecItemResponse
    implements Serializable
{

    // Only the getter and setter touch it in this class; neither checks for null.
    @XmlElement(required = true)
    protected CustomizationSpecItem returnval;

    public CustomizationSpecItem getReturnval() {
        return returnval;
    }

    public void setReturnval(CustomizationSpecItem value) {
        this.returnval = value;
    }

}
