package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateKmipServerRequestType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateKmipServerRequestType", propOrder = {
    "_this",
    "server"
})
public class UpdateKmipServerRequestType
    implements Serializable
{

    // Listed first in propOrder, which fixes element order when marshalled. Keep the field and
    // propOrder names in step.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required by the schema, yet nothing here rejects null, so callers must set it before
    // sending.
    @XmlElement(required = true)
    protected KmipServerSpec server;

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
     * Gets the value of the server property.
     * 
     * @return
     *     possible object is
     *     {@link KmipServerSpec }
     *     
     */
    public KmipServerSpec getServer() {
        return server;
    }

    /**
     * Sets the value of the server property.
     * 
     * @param value
     *     allowed object is
     *     {@link KmipServerSpec }
     *     
     */
    public void setServer(KmipServerSpec value) {
        // Stores the reference as given; no copy is made.
        this.server = value;
    }

}
