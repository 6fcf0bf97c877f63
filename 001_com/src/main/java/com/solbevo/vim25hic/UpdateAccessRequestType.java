package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateAccessRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateAccessRequestType", propOrder = {
    "_this",
    "spec"
})
public class UpdateAccessRequestType implements Serializable
{

    // The field name keeps its leading underscore so the element name matches "_this" in
    // propOrder. The reference names the object the request is sent to.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required means at least the element is expected. An empty list marshals to no spec elements
    // at all.
    @XmlElement(required = true)
    protected List<HostVmciAccessManagerAccessSpec> spec;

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
     * Gets the value of the spec property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the spec property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getSpec().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link HostVmciAccessManagerAccessSpec }
     * 
     * 
     */
    public List<HostVmciAccessManagerAccessSpec> getSpec() {
        // The list is created on first access, so this never returns null and the caller can add
        // to it directly. An unmarshalled request with no spec elements keeps the field null until
        // this getter runs.
        if (spec == null) {
            spec = new ArrayList<HostVmciAccessManagerAccessSpec>();
        }
        return this.spec;
    }

}
