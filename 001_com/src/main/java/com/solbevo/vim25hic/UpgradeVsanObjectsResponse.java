package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *  
 *                 Upgrade the on-disk format of all the VSAN storage objects
 *                 to the latest supported version. If some of the objects are
 *                 inaccessible during upgrade, direct then to a specific error.
 *             
 * 
 * <p>Java class for UpgradeVsanObjectsResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UpgradeVsanObjectsResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="returnval" type="{urn:hic}HostVsanInternalSystemVsanObjectOperationResult" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "UpgradeVsanObjectsResponse")
public class UpgradeVsanObjectsResponse
    implements Serializable
{

    // The schema sets minOccurs 0 and unbounded, so a response with no results is valid. Each list
    // entry maps to one repeated returnval element, in order.
    protected List<HostVsanInternalSystemVsanObjectOperationResult> returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the returnval property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReturnval().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HostVsanInternalSystemVsanObjectOperationResult }
     * 
     * 
     */
    public List<HostVsanInternalSystemVsanObjectOperationResult> getReturnval() {
        // Created lazily, so callers get an empty list rather than null when the response had no
        // returnval elements. Zero results and a missing element cannot be told apart.
        if (returnval == null) {
            returnval = new ArrayList<HostVsanInternalSystemVsanObjectOperationResult>();
        }
        // Callers that modify this list change what this response marshals. The lazy creation
        // above is unsynchronized, so fill the list from one thread.
        return this.returnval;
    }

}
