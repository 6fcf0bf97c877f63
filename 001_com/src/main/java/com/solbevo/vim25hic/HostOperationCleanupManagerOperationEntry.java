package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostOperationCleanupManagerOperationEntry complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="HostOperationCleanupManagerOperationEntry">
 *   <complexContent>
 *     <extension base="{urn:vim25}DynamicData">
 *       <sequence>
 *         <element name="hlogFile" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="opId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         <element name="opState" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="opActivity" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="curHostUuid" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="itemList" type="{urn:vim25}HostOperationCleanupManagerCleanupItemEntry" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostOperationCleanupManagerOperationEntry", propOrder = {
    "hlogFile",
    "opId",
    "opState",
    "opActivity",
    "curHostUuid",
    "itemList"
})
public class HostOperationCleanupManagerOperationEntry
    extends DynamicData
    implements Serializable
{

    // The four strings marked required by the schema all have setters that accept null without any
    // check.
    @XmlElement(required = true)
    protected String hlogFile;
    // Primitive long, so it is always marshalled and is 0 when never set. A missing opId cannot be
    // told apart from 0.
    protected long opId;
    // opState is free text; no set of allowed values is checked here.
    @XmlElement(required = true)
    protected String opState;
    // opActivity is a plain string, not bound to HostOperationCleanupManagerOperationActivity, so
    // any text is stored and marshalled unchecked.
    @XmlElement(required = true)
    protected String opActivity;
    @XmlElement(required = true)
    protected String curHostUuid;
    // Optional list of cleanup items, null until first access or unmarshal. An empty list and an
    // absent one marshal alike.
    protected List<HostOperationCleanupManagerCleanupItemEntry> itemList;

    /**
     * Gets the value of the hlogFile property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHlogFile() {
        return hlogFile;
    }

    /**
     * Sets the value of the hlogFile property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHlogFile(String value) {
        this.hlogFile = value;
    }

    /**
     * Gets the value of the opId property.
     * 
     */
    public long getOpId() {
        return opId;
    }

    /**
     * Sets the value of the opId property.
     * 
     */
    public void setOpId(long value) {
        // Any long is stored, including negatives and 0.
        this.opId = value;
    }

    /**
     * Gets the value of the opState property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOpState() {
        return opState;
    }

    /**
     * Sets the value of the opState property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOpState(String value) {
        this.opState = value;
    }

    /**
     * Gets the value of the opActivity property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOpActivity() {
        return opActivity;
    }

    /**
     * Sets the value of the opActivity property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOpActivity(String value) {
        this.opActivity = value;
    }

    /**
     * Gets the value of the curHostUuid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCurHostUuid() {
        return curHostUuid;
    }

    /**
     * Sets the value of the curHostUuid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCurHostUuid(String value) {
        this.curHostUuid = value;
    }

    /**
     * Gets the value of the itemList property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the itemList property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getItemList().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HostOperationCleanupManagerCleanupItemEntry }
     * 
     * 
     */
    public List<HostOperationCleanupManagerCleanupItemEntry> getItemList() {
        // The returned list is the field itself, so adding items here is the only way to attach
        // entries; there is no setter.
        if (itemList == null) {
            itemList = new ArrayList<HostOperationCleanupManagerCleanupItemEntry>();
        }
        return this.itemList;
    }

}
