package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateVmEvacuationActionOnHostUpgradeRequestType complex type.
 * *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * *
 * <pre>
 * &lt;complexType name="UpdateVmEvacuationActionOnHostUpgradeRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:hic}ManagedObjectReference"/>
 *         &lt;element name="action" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateVmEvacuationActionOnHostUpgradeRequestType", propOrder = { "_this",
        "action" })
public class UpdateVmEvacuationActionOnHostUpgradeRequestType implements Serializable {

    // Children go out in propOrder, _this then action; both are required by the schema, yet no
    // setter rejects null.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    // Any string is accepted; this class does not check action against a fixed set of values.
    @XmlElement(required = true)
    protected String action;

    /**
     * Gets the value of the this property.
     * @return possible object is{@link ManagedObjectReference }
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * @param value allowed object is {@link ManagedObjectReference }
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getAction() {
        return action;
    }

    // Stores the reference as given, including null, which leaves the action element out when
    // marshalled.
    public void setAction(String value) {
        this.action = value;
    }
}
