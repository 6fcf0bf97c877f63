package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the input parameters for UpdateMetadata.
 * 
 * This is the request object type for the <code>UpdateMetadata</code> operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateMetadataRequestType", propOrder = {
    "_this",
    "owner",
    "data"
})
public class UpdateMetadataRequestType
    implements Serializable
{

    // The field is named _this because this is a Java keyword, and getThis and setThis expose it.
    // required = true marks the element as mandatory in the schema, but a null value is simply
    // left out on marshalling, so it must be set before the request is sent.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected VirtualMachineMetadataManagerVmMetadataOwner owner;
    // Fields are written in propOrder order: _this, owner, then data. Renaming a field means
    // updating propOrder too.
    @XmlElement(required = true)
    protected List<VirtualMachineMetadataManagerVmMetadataInput> data;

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
     * Gets the value of the owner property.
     * 
     * @return
     *     possible object is
     *     {@link VirtualMachineMetadataManagerVmMetadataOwner }
     *     
     */
    public VirtualMachineMetadataManagerVmMetadataOwner getOwner() {
        return owner;
    }

    /**
     * Sets the value of the owner property.
     * 
     * @param value
     *     allowed object is
     *     {@link VirtualMachineMetadataManagerVmMetadataOwner }
     *     
     */
    public void setOwner(VirtualMachineMetadataManagerVmMetadataOwner value) {
        this.owner = value;
    }

    /**
     * Gets the value of the data property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the data property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getData().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VirtualMachineMetadataManagerVmMetadataInput }
     * 
     * 
     */
    public List<VirtualMachineMetadataManagerVmMetadataInput> getData() {
        // The list is created on first access, so this getter never returns null. There is no
        // setter, so callers fill the returned live list. An empty list marshals as no data
        // elements.
        if (data == null) {
            data = new ArrayList<VirtualMachineMetadataManagerVmMetadataInput>();
        }
        return this.data;
    }

}
