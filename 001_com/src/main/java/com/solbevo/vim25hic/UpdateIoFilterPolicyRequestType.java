package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateIoFilterPolicyRequestType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateIoFilterPolicyRequestType", propOrder = {
    "_this",
    "policyId",
    "ioFilter"
})
public class UpdateIoFilterPolicyRequestType
    implements Serializable
{

    // Element order follows propOrder, so this field must stay first there. A renamed field must
    // also be renamed in propOrder.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required by the schema, but the setter still accepts null.
    @XmlElement(required = true)
    protected String policyId;
    // Optional and repeated. It stays null until first read, and no elements are written while it
    // is null or empty.
    protected List<SpbmIoFilterInfo> ioFilter;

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
     * Gets the value of the policyId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPolicyId() {
        return policyId;
    }

    /**
     * Sets the value of the policyId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPolicyId(String value) {
        this.policyId = value;
    }

    /**
     * Gets the value of the ioFilter property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ioFilter property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIoFilter().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SpbmIoFilterInfo }
     * 
     * 
     */
    public List<SpbmIoFilterInfo> getIoFilter() {
        // Creating the list on demand means callers never get null. Input with no ioFilter
        // elements still reads as an empty list.
        if (ioFilter == null) {
            ioFilter = new ArrayList<SpbmIoFilterInfo>();
        }
        return this.ioFilter;
    }

}
