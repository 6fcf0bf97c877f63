package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateEntryRequestType complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="UpdateEntryRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="newEntryState" type="{urn:vim25}HostOperationCleanupManagerOperationEntry"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateEntryRequestType", propOrder = {
        "_this",
        "newEntryState"
})
public class UpdateEntryRequestType implements Serializable {

    // Field access binds this field directly, so the element is named _this after the field and
    // the accessors are bypassed. Renaming the field changes the wire format.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The schema requires newEntryState, but nothing here rejects null. Element order follows
    // propOrder, so _this is always written before this field.
    @XmlElement(required = true)
    protected HostOperationCleanupManagerOperationEntry newEntryState;

    /**
     * Gets the value of the this property.
     *
     * @return possible object is {@link ManagedObjectReference }
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     *
     * @param value allowed object is {@link ManagedObjectReference }
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * Gets the value of the newEntryState property.
     *
     * @return possible object is {@link HostOperationCleanupManagerOperationEntry }
     */
    public HostOperationCleanupManagerOperationEntry getNewEntryState() {
        return newEntryState;
    }

    /**
     * Sets the value of the newEntryState property.
     *
     * @param value allowed object is {@link HostOperationCleanupManagerOperationEntry }
     */
    public void setNewEntryState(HostOperationCleanupManagerOperationEntry value) {
        this.newEntryState = value;
    }

}
