package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             This data type represents the input arguments of 'RetrieveRolePermissions'
 *             method.
 *          
 * 
 * <p>Java class for RetrieveRolePermissionsRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RetrieveRolePermissionsRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:internalvim25}_this"/>
 *         &lt;element ref="{urn:internalvim25}roleId"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RetrieveRolePermissionsRequestType", propOrder = {
    "_this",
    "roleId"
})
public class RetrieveRolePermissionsRequestType
    implements Serializable
{

    // Required target reference, written before roleId per propOrder.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // A primitive int, so it is always marshalled and defaults to 0 when never set; an unset role
    // id cannot be told apart from 0.
    protected int roleId;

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
     * Gets the value of the roleId property.
     * 
     */
    public int getRoleId() {
        // Returns 0 if setRoleId was never called.
        return roleId;
    }

    /**
     * Sets the value of the roleId property.
     * 
     */
    public void setRoleId(int value) {
        // Any int is accepted; no range check is done here.
        this.roleId = value;
    }

}
