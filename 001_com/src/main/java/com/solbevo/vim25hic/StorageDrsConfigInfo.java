package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder writes podConfig before any vmConfig entries, after the elements inherited from
 * DynamicData.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StorageDrsConfigInfo", propOrder = {
    "podConfig",
    "vmConfig"
})
public class StorageDrsConfigInfo
    extends DynamicData
    implements Serializable
{

    // Required in the schema, but the setter takes null without complaint.
    @XmlElement(required = true)
    protected StorageDrsPodConfigInfo podConfig;
    // Stays null until first read. A null list and an empty list both write no elements, so the
    // two look the same in the XML.
    protected List<StorageDrsVmConfigInfo> vmConfig;

    /**
     * Gets the value of the podConfig property.
     * 
     * @return
     *     possible object is
     *     {@link StorageDrsPodConfigInfo }
     *     
     */
    public StorageDrsPodConfigInfo getPodConfig() {
        return podConfig;
    }

    /**
     * Sets the value of the podConfig property.
     * 
     * @param value
     *     allowed object is
     *     {@link StorageDrsPodConfigInfo }
     *     
     */
    public void setPodConfig(StorageDrsPodConfigInfo value) {
        this.podConfig = value;
    }

    /**
     * Gets the value of the vmConfig property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vmConfig property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVmConfig().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StorageDrsVmConfigInfo }
     * 
     * 
     * @return
     *     The value of the vmConfig property.
     */
    public List<StorageDrsVmConfigInfo> getVmConfig() {
        // Created on first access, so this getter never returns null. Callers add to this same
        // list, since no setter can replace it.
        if (vmConfig == null) {
            vmConfig = new ArrayList<StorageDrsVmConfigInfo>();
        }
        return vmConfig;
    }

}
