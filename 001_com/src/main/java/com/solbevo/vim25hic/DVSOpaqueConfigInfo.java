package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements follow propOrder: selection, then opaqueData.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSOpaqueConfigInfo", propOrder = {"selection", "opaqueData"})
public class DVSOpaqueConfigInfo extends DynamicData
implements Serializable {

    @XmlElement(required = true)
    protected SelectionSet selection;
    // Marked required, yet the getter creates an empty list. An empty list is sent as no
    // opaqueData elements at all.
    @XmlElement(required = true)
    protected List<DVSOpaqueData> opaqueData;

    /**
     * Gets the value of the selection property.
     * 
     * @return
     *     possible object is
     *     {@link SelectionSet }
     *     
     */
    public SelectionSet getSelection() {
        return selection;
    }

    /**
     * Sets the value of the selection property.
     * 
     * @param value
     *     allowed object is
     *     {@link SelectionSet }
     *     
     */
    public void setSelection(SelectionSet value) {
        this.selection = value;
    }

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
        // Created on first access, so callers never see null. There is no setter, so items are
        // added through the returned list.
        if (opaqueData == null) {
            opaqueData = new ArrayList<DVSOpaqueData>();
        }
        return this.opaqueData;
    }

}
