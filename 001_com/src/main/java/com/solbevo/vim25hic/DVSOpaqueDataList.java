package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSOpaqueDataList", propOrder = {"opaqueData"})
public class DVSOpaqueDataList extends DynamicData
implements Serializable {

    // Not marked required, unlike the same field in DVSOpaqueConfigInfo. An empty list is written
    // as no elements.
    protected List<DVSOpaqueData> opaqueData;

    /**
     * Gets the value of the opaqueData property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the opaqueData property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOpaqueData().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DVSOpaqueData }
     * 
     * 
     */
    public List<DVSOpaqueData> getOpaqueData() {
        // Created on first call, so the getter never returns null. Callers add items through the
        // returned live list.
        if (opaqueData == null) {
            opaqueData = new ArrayList<DVSOpaqueData>();
        }
        return this.opaqueData;
    }

}
