package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps only the target object reference. The propOrder makes _this the single element written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SendNMIRequestType", propOrder = {
    "_this"
})
public class SendNMIRequestType
    implements Serializable
{

    // required = true marks the element mandatory in the schema. The setter still accepts null,
    // and nothing here enforces the rule.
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
