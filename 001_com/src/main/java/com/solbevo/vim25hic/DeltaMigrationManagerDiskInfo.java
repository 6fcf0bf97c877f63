package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DeltaMigrationManagerDiskInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeltaMigrationManagerDiskInfo"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:vim25}DynamicData"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="key" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *         &lt;element name="dstDiskToReparentTo" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="diskChainContentIds" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeltaMigrationManagerDiskInfo", propOrder = {"key", "dstDiskToReparentTo", "diskChainContentIds"})
public class DeltaMigrationManagerDiskInfo extends DynamicData implements Serializable {

    // key is a primitive int, so an unset key is 0. It is still written, because the schema has no
    // minOccurs="0" for it; there is no way to leave it out.
    protected int key;
    // Required by the schema but unchecked here. Marshalling follows propOrder, so when present
    // this element comes between key and diskChainContentIds.
    @XmlElement(required = true)
    protected String dstDiskToReparentTo;
    protected List<String> diskChainContentIds;

    /**
     * Gets the value of the key property.
     * 
     */
    public int getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     * 
     */
    public void setKey(int value) {
        this.key = value;
    }

    /**
     * Gets the value of the dstDiskToReparentTo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDstDiskToReparentTo() {
        return dstDiskToReparentTo;
    }

    /**
     * Sets the value of the dstDiskToReparentTo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDstDiskToReparentTo(String value) {
        this.dstDiskToReparentTo = value;
    }

    /**
     * Gets the value of the diskChainContentIds property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the diskChainContentIds property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getDiskChainContentIds().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     * @return
     *     The value of the diskChainContentIds property.
     */
    public List<String> getDiskChainContentIds() {
        // Lazily created, so this never returns null. IDs are kept in insertion order, which is
        // the order they are marshalled. An empty list writes no diskChainContentIds elements.
        if (diskChainContentIds == null) {
            diskChainContentIds = new ArrayList<String>();
        }
        return this.diskChainContentIds;
    }

}
