package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the input parameters for UpdateSslThumbprintInfo.
 * 
 * This is the request object type for the <code>UpdateSslThumbprintInfo</code> operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateSslThumbprintInfoRequestType", propOrder = {
    "_this",
    "sslThumbprintInfo",
    "operation"
})
public class UpdateSslThumbprintInfoRequestType
    implements Serializable
{

    // _this replaces the keyword this. It is the only required element here, and it is still left
    // out of the XML if null.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Both sslThumbprintInfo and operation are optional. A null value leaves that element out of
    // the request entirely, and each can be set or left null independently.
    protected HostSslThumbprintInfo sslThumbprintInfo;
    // operation is a plain String with no check here. Whatever string is set is sent as given, and
    // no list of allowed values is enforced in this class.
    protected String operation;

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
     * Gets the value of the sslThumbprintInfo property.
     * 
     * @return
     *     possible object is
     *     {@link HostSslThumbprintInfo }
     *     
     */
    public HostSslThumbprintInfo getSslThumbprintInfo() {
        return sslThumbprintInfo;
    }

    /**
     * Sets the value of the sslThumbprintInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostSslThumbprintInfo }
     *     
     */
    public void setSslThumbprintInfo(HostSslThumbprintInfo value) {
        this.sslThumbprintInfo = value;
    }

    /**
     * Gets the value of the operation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Sets the value of the operation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOperation(String value) {
        this.operation = value;
    }

}
