package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostNvmeDiscoveryLog complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="HostNvmeDiscoveryLog">
 *   <complexContent>
 *     <extension base="{urn:vim25}DynamicData">
 *       <sequence>
 *         <element name="entry" type="{urn:vim25}HostNvmeDiscoveryLogEntry" maxOccurs="unbounded" minOccurs="0"/>
 *         <element name="complete" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       </sequence>
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostNvmeDiscoveryLog", propOrder = {
    "entry",
    "complete"
})
public class HostNvmeDiscoveryLog
    extends DynamicData
    implements Serializable
{

    // Optional list that stays null until the getter or the unmarshaller creates it.
    protected List<HostNvmeDiscoveryLogEntry> entry;
    // Primitive boolean, so complete is always marshalled and reads false when never set. Unlike
    // the boxed fields elsewhere, it cannot be absent.
    protected boolean complete;

    /**
     * Gets the value of the entry property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the entry property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEntry().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HostNvmeDiscoveryLogEntry }
     * 
     * 
     */
    public List<HostNvmeDiscoveryLogEntry> getEntry() {
        // Returns the live list. An empty log and a missing entry element look the same here.
        if (entry == null) {
            entry = new ArrayList<HostNvmeDiscoveryLogEntry>();
        }
        return this.entry;
    }

    /**
     * Gets the value of the complete property.
     * 
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * Sets the value of the complete property.
     * 
     */
    public void setComplete(boolean value) {
        this.complete = value;
    }

}
