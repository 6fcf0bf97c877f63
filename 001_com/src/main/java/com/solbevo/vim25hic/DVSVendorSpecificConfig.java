package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSVendorSpecificConfig", propOrder = {"keyValue"})
public class DVSVendorSpecificConfig extends InheritablePolicy
implements Serializable {

    // There is no setter, so entries are added through the list returned by getKeyValue. Duplicate
    // keys are not checked here.
    protected List<DistributedVirtualSwitchKeyedOpaqueBlob> keyValue;

    /**
     * Gets the value of the keyValue property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the keyValue property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKeyValue().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DistributedVirtualSwitchKeyedOpaqueBlob }
     * 
     * 
     */
    public List<DistributedVirtualSwitchKeyedOpaqueBlob> getKeyValue() {
        // Created on first access, so the getter never returns null. An empty list marshals to no
        // elements.
        if (keyValue == null) {
            keyValue = new ArrayList<DistributedVirtualSwitchKeyedOpaqueBlob>();
        }
        return this.keyValue;
    }

}
