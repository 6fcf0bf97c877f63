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
 * <p>Java class anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "RunVsanPhysicalDiskDiagnosticsResponse")
public class RunVsanPhysicalDiskDiagnosticsResponse
    implements Serializable
{

    // The field is marked required, yet a response with no result elements still unmarshals. The
    // field then stays null, and the getter turns it into an empty list.
    @XmlElement(required = true)
    protected List<HostVsanInternalSystemVsanPhysicalDiskDiagnosticsResult> returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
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
     * {@link HostVsanInternalSystemVsanPhysicalDiskDiagnosticsResult }
     * 
     * 
     */
    public List<HostVsanInternalSystemVsanPhysicalDiskDiagnosticsResult> getReturnval() {
        // The list is created lazily, so callers can iterate without a null check. It is live, and
        // edits change what this object would marshal.
        if (returnval == null) {
            returnval = new ArrayList<HostVsanInternalSystemVsanPhysicalDiskDiagnosticsResult>();
        }
        return this.returnval;
    }

}
