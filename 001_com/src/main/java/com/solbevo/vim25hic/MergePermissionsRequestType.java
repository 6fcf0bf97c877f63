package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request body that takes two role ids and the object in _this. propOrder writes _this before
 * srcRoleId and dstRoleId.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MergePermissionsRequestType", propOrder = {
    "_this",
    "srcRoleId",
    "dstRoleId"
})
public class MergePermissionsRequestType
    implements Serializable
{

    // Named _this because this is a reserved word in Java; getThis and setThis expose it. It is
    // required, yet the setter accepts null.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Role ids are primitive ints, so an id that was never set is sent as 0.
    protected int srcRoleId;
    protected int dstRoleId;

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

    /**
     * Gets the value of the srcRoleId property.
     * 
     */
    public int getSrcRoleId() {
        return srcRoleId;
    }

    /**
     * Sets the value of the srcRoleId property.
     * 
     */
    public void setSrcRoleId(int value) {
        this.srcRoleId = value;
    }

    /**
     * Gets the value of the dstRoleId property.
     * 
     */
    public int getDstRoleId() {
        return dstRoleId;
    }

    /**
     * Sets the value of the dstRoleId property.
     * 
     */
    public void setDstRoleId(int value) {
        this.dstRoleId = value;
    }

}
