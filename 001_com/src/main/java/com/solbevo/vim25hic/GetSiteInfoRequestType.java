package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The schema type name is given here explicitly. Changing the class name leaves it as is, and
 * changing this string changes the XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetSiteInfoRequestType", propOrder = {
    "_this"
})
public class GetSiteInfoRequestType implements Serializable {

    // Required in the schema, but JAXB still marshals a null _this by dropping the element.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    /**
     * Gets the value of the this property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
