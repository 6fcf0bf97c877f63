/*
 * Carries three elements, marshalled in the propOrder sequence _this, roleId, failIfUsed: the
 * target reference plus two primitives. JAXB reads the fields directly because of FIELD access, so
 * the accessors are simple pass-throughs.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveAuthorizationRoleRequestType", propOrder = {
    "_this",
    "roleId",
    "failIfUsed"
})
public class RemoveAuthorizationRoleRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // As a primitive int it cannot be null, so an unset roleId is still written, with the value 0.
    protected int roleId;
    // A primitive boolean, unlike a Boolean wrapper, is never absent, so false is sent if the
    // setter was never called.
    protected boolean failIfUsed;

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
     * 获取roleId属性的值。
     * 
     */
    public int getRoleId() {
        return roleId;
    }

    /**
     * 设置roleId属性的值。
     * 
     */
    public void setRoleId(int value) {
        this.roleId = value;
    }

    /**
     * 获取failIfUsed属性的值。
     * 
     */
    public boolean isFailIfUsed() {
        return failIfUsed;
    }

    /**
     * 设置failIfUsed属性的值。
     * 
     */
    public void setFailIfUsed(boolean value) {
        this.failIfUsed = value;
    }

}
