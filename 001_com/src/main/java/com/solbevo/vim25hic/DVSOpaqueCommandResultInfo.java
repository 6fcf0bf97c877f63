package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements are written in propOrder sequence: selection, host, opaqueResult. Fields are bound
 * directly, so the setters are not called during unmarshalling.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSOpaqueCommandResultInfo", propOrder = {"selection", "host", "opaqueResult"})
public class DVSOpaqueCommandResultInfo extends DynamicData
implements Serializable {

    // Typed as SelectionSet, so a subclass such as DVSSelection may be stored here.
    @XmlElement(required = true)
    protected SelectionSet selection;
    // Unlike its neighbours this is optional. When it is null, no host element is written.
    protected ManagedObjectReference host;
    @XmlElement(required = true)
    protected DVSOpaqueCommandData opaqueResult;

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
     * Gets the value of the host property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setHost(ManagedObjectReference value) {
        this.host = value;
    }

    /**
     * Gets the value of the opaqueResult property.
     * 
     * @return
     *     possible object is
     *     {@link DVSOpaqueCommandData }
     *     
     */
    public DVSOpaqueCommandData getOpaqueResult() {
        return opaqueResult;
    }

    /**
     * Sets the value of the opaqueResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link DVSOpaqueCommandData }
     *     
     */
    public void setOpaqueResult(DVSOpaqueCommandData value) {
        this.opaqueResult = value;
    }

}
