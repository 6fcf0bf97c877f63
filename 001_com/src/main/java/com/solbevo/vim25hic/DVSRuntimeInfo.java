package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements follow propOrder: hostMemberRuntime, then resourceRuntimeInfo. Both are optional.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSRuntimeInfo", propOrder = {"hostMemberRuntime", "resourceRuntimeInfo"})
public class DVSRuntimeInfo extends DynamicData
implements Serializable {

    // There is no setter. The list is changed only through the live list returned by
    // getHostMemberRuntime.
    protected List<HostMemberRuntimeInfo> hostMemberRuntime;
    protected DvsResourceRuntimeInfo resourceRuntimeInfo;

    /**
     * Gets the value of the hostMemberRuntime property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the hostMemberRuntime property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHostMemberRuntime().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HostMemberRuntimeInfo }
     * 
     * 
     */
    public List<HostMemberRuntimeInfo> getHostMemberRuntime() {
        // Created lazily so callers never get null. After marshalling, an empty list and an absent
        // element look the same.
        if (hostMemberRuntime == null) {
            hostMemberRuntime = new ArrayList<HostMemberRuntimeInfo>();
        }
        return this.hostMemberRuntime;
    }

    /**
     * Gets the value of the resourceRuntimeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DvsResourceRuntimeInfo }
     *     
     */
    public DvsResourceRuntimeInfo getResourceRuntimeInfo() {
        return resourceRuntimeInfo;
    }

    /**
     * Sets the value of the resourceRuntimeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DvsResourceRuntimeInfo }
     *     
     */
    public void setResourceRuntimeInfo(DvsResourceRuntimeInfo value) {
        this.resourceRuntimeInfo = value;
    }

}
