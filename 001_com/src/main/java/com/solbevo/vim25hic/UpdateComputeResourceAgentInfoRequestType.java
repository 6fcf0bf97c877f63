package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateComputeResourceAgentInfoRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateComputeResourceAgentInfoRequestType", propOrder = {
    "_this",
    "computeResourceAgentInfo"
})
public class UpdateComputeResourceAgentInfoRequestType
    implements Serializable
{

    // The underscore keeps the field name equal to the "_this" entry in propOrder. That entry
    // places this element before the agent info list.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The schema requires this list, but an empty list is still accepted here. An empty list
    // marshals to no computeResourceAgentInfo elements.
    @XmlElement(required = true)
    protected List<EsxAgentConfigManagerComputeResourceAgentInfo> computeResourceAgentInfo;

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
     * Gets the value of the computeResourceAgentInfo property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the computeResourceAgentInfo property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getComputeResourceAgentInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link EsxAgentConfigManagerComputeResourceAgentInfo }
     * 
     * 
     */
    public List<EsxAgentConfigManagerComputeResourceAgentInfo> getComputeResourceAgentInfo() {
        // The list is created lazily, so the getter never returns null. Since there is no setter,
        // all changes go through the returned live list. An unmarshalled request without these
        // elements keeps the field null until this call.
        if (computeResourceAgentInfo == null) {
            computeResourceAgentInfo = new ArrayList<EsxAgentConfigManagerComputeResourceAgentInfo>();
        }
        return this.computeResourceAgentInfo;
    }

}
