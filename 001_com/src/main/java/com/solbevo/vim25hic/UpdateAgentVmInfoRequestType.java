package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateAgentVmInfoRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateAgentVmInfoRequestType", propOrder = {
    "_this",
    "agentVmInfo"
})
public class UpdateAgentVmInfoRequestType
    implements Serializable
{

    // The leading underscore keeps the field name equal to the "_this" entry in propOrder. That
    // entry fixes this element to come before agentVmInfo.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The list is marked required, but nothing here stops it from being empty. An empty list
    // marshals to no agentVmInfo elements.
    @XmlElement(required = true)
    protected List<EsxAgentConfigManagerAgentVmInfo> agentVmInfo;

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
     * Gets the value of the agentVmInfo property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the agentVmInfo property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getAgentVmInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link EsxAgentConfigManagerAgentVmInfo }
     * 
     * 
     */
    public List<EsxAgentConfigManagerAgentVmInfo> getAgentVmInfo() {
        // The list is built on first access, so callers never get null and add entries through the
        // returned live list. There is no setter.
        if (agentVmInfo == null) {
            agentVmInfo = new ArrayList<EsxAgentConfigManagerAgentVmInfo>();
        }
        return this.agentVmInfo;
    }

}
