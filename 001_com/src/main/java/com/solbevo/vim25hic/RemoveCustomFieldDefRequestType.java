/*
 * Pairs the target managed object reference with an int key, marshalled in the order _this and
 * then key. JAXB accesses the fields directly, and the getters and setters only expose them to
 * Java code.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveCustomFieldDefRequestType", propOrder = {
    "_this",
    "key"
})
public class RemoveCustomFieldDefRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Being a primitive, key defaults to 0 and is always written, even if setKey was never called.
    protected int key;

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

    /**
     * 获取key属性的值。
     * 
     */
    public int getKey() {
        return key;
    }

    /**
     * 设置key属性的值。
     * 
     */
    public void setKey(int value) {
        this.key = value;
    }

}
