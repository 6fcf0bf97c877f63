package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The data object type representing the result of the lifecycle manager
 * operation.
 * 
 * 
 * <p>Java class for LifecycleOperationResult complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LifecycleOperationResult">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="unsupportedHosts" type="{urn:internalvim25}FolderFailedHostResult" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LifecycleOperationResult", propOrder = {
    "unsupportedHosts"
})
public class LifecycleOperationResult
    extends DynamicData
    implements Serializable
{

    // Optional, unbounded list that stays null until the getter runs or unmarshalling meets an
    // unsupportedHosts element.
    protected List<FolderFailedHostResult> unsupportedHosts;

    /**
     * Gets the value of the unsupportedHosts property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the unsupportedHosts property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUnsupportedHosts().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FolderFailedHostResult }
     * 
     * 
     */
    public List<FolderFailedHostResult> getUnsupportedHosts() {
        // The first call creates an empty list so callers never see null. Entries are added
        // through the returned live list, because no setter exists. Null and empty both marshal to
        // no unsupportedHosts elements.
        if (unsupportedHosts == null) {
            unsupportedHosts = new ArrayList<FolderFailedHostResult>();
        }
        return this.unsupportedHosts;
    }

}
