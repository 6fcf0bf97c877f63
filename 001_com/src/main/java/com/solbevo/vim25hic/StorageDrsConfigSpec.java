package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder writes podConfigSpec before any vmConfigSpec entries, after the elements inherited
 * from DynamicData.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StorageDrsConfigSpec", propOrder = {
    "podConfigSpec",
    "vmConfigSpec"
})
public class StorageDrsConfigSpec
    extends DynamicData
    implements Serializable
{

    // Optional: a null value leaves the element out of the XML.
    protected StorageDrsPodConfigSpec podConfigSpec;
    // Stays null until first read. A null list and an empty list both write no elements, so the
    // two look the same in the XML.
    protected List<StorageDrsVmConfigSpec> vmConfigSpec;

    /**
     * Gets the value of the podConfigSpec property.
     * 
     * @return
     *     possible object is
     *     {@link StorageDrsPodConfigSpec }
     *     
     */
    public StorageDrsPodConfigSpec getPodConfigSpec() {
        return podConfigSpec;
    }

    /**
     * Sets the value of the podConfigSpec property.
     * 
     * @param value
     *     allowed object is
     *     {@link StorageDrsPodConfigSpec }
     *     
     */
    public void setPodConfigSpec(StorageDrsPodConfigSpec value) {
        this.podConfigSpec = value;
    }

    /**
     * Gets the value of the vmConfigSpec property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vmConfigSpec property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVmConfigSpec().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StorageDrsVmConfigSpec }
     * 
     * 
     * @return
     *     The value of the vmConfigSpec property.
     */
    public List<StorageDrsVmConfigSpec> getVmConfigSpec() {
        // Created on first access, so this getter never returns null. Callers add to this same
        // list, since no setter can replace it.
        if (vmConfigSpec == null) {
            vmConfigSpec = new ArrayList<StorageDrsVmConfigSpec>();
        }
        return vmConfigSpec;
    }

}
