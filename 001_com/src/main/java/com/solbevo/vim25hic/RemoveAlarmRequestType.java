/*
 * Holds the single required managed object reference, _this, that names the object the alarm
 * request targets. JAXB binds the field directly, so the getter and setter only give Java callers
 * access to it.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveAlarmRequestType", propOrder = {
    "_this"
})
public class RemoveAlarmRequestType
    implements Serializable
{

    // The reference stays null until setThis is called or unmarshalling fills it.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    /**
     * 获取This属性的值。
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
     * 设置This属性的值。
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
