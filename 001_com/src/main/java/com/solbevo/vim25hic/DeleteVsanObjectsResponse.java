package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DeleteVsanObjectsResponse element declaration.
 * 
 * <pre>
 * &lt;element name="DeleteVsanObjectsResponse"&gt;
 *   &lt;complexType&gt;
 *     &lt;complexContent&gt;
 *       &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *         &lt;sequence&gt;
 *           &lt;element name="returnval" type="{urn:vim25}HostVsanInternalSystemDeleteVsanObjectsResult" maxOccurs="unbounded"/&gt;
 *         &lt;/sequence&gt;
 *       &lt;/restriction&gt;
 *     &lt;/complexContent&gt;
 *   &lt;/complexType&gt;
 * &lt;/element&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"returnval"})
@XmlRootElement(name = "DeleteVsanObjectsResponse")
public class DeleteVsanObjectsResponse implements Serializable {

    // Because the accessor type is FIELD, JAXB reads and writes this list directly and never calls
    // getReturnval. The schema gives no minOccurs, so at least one returnval element is expected;
    // required=true records that, but nothing here enforces it.
    @XmlElement(required = true)
    protected List<HostVsanInternalSystemDeleteVsanObjectsResult> returnval;


    /**
     * Gets the value of the returnval property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the returnval property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getReturnval().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link HostVsanInternalSystemDeleteVsanObjectsResult }
     * 
     * 
     * @return
     *     The value of the returnval property.
     */
    public List<HostVsanInternalSystemDeleteVsanObjectsResult> getReturnval() {
        // The list is created on first access, so callers never see null. Even a read-only call
        // leaves an empty list behind, and an empty list marshals as no returnval elements.
        if (returnval == null) {
            returnval = new ArrayList<HostVsanInternalSystemDeleteVsanObjectsResult>();
        }
        return this.returnval;
    }

}
