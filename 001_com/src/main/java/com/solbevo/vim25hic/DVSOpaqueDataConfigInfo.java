package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements follow propOrder: dvsUuid, portKey, portgroupKey, host, keyedOpaqueData. Because fields
 * are bound directly, renaming a field renames its element.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSOpaqueDataConfigInfo", propOrder = {"dvsUuid", "portKey", "portgroupKey", "host", "keyedOpaqueData"})
public class DVSOpaqueDataConfigInfo extends DynamicData
implements Serializable {

    // The only required single value. setDvsUuid does not check it, and a null value leaves the
    // element out.
    @XmlElement(required = true)
    protected String dvsUuid;
    // portKey, portgroupKey and host are optional, and any left null is omitted from the XML.
    // Nothing here requires exactly one of them to be set.
    protected String portKey;
    protected String portgroupKey;
    protected ManagedObjectReference host;
    // Required in the schema, but an empty list marshals to no elements.
    @XmlElement(required = true)
    protected List<DVSKeyedOpaqueData> keyedOpaqueData;

    /**
     * Gets the value of the dvsUuid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDvsUuid() {
        return dvsUuid;
    }

    /**
     * Sets the value of the dvsUuid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDvsUuid(String value) {
        this.dvsUuid = value;
    }

    /**
     * Gets the value of the portKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPortKey() {
        return portKey;
    }

    /**
     * Sets the value of the portKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPortKey(String value) {
        this.portKey = value;
    }

    /**
     * Gets the value of the portgroupKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPortgroupKey() {
        return portgroupKey;
    }

    /**
     * Sets the value of the portgroupKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPortgroupKey(String value) {
        this.portgroupKey = value;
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
     * Gets the value of the keyedOpaqueData property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the keyedOpaqueData property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKeyedOpaqueData().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DVSKeyedOpaqueData }
     * 
     * 
     */
    public List<DVSKeyedOpaqueData> getKeyedOpaqueData() {
        // Created lazily, so the getter never returns null. Holding the returned list and adding
        // to it changes this object.
        if (keyedOpaqueData == null) {
            keyedOpaqueData = new ArrayList<DVSKeyedOpaqueData>();
        }
        return this.keyedOpaqueData;
    }

}
