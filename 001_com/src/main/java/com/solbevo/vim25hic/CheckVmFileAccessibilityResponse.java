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
 * The reply is the root element and its only child is the returnval list. Fields are bound by
 * name, so renaming the field changes the element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "CheckVmFileAccessibilityResponse")
public class CheckVmFileAccessibilityResponse
    implements Serializable
{

    // Marked required, but nothing enforces a minimum count without schema validation. An absent
    // element unmarshals as an empty or null list.
    @XmlElement(required = true)
    protected List<HostDatastoreSystemVmFileAccessibilityResult> returnval;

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
     * {@link HostDatastoreSystemVmFileAccessibilityResult }
     * 
     * 
     */
    public List<HostDatastoreSystemVmFileAccessibilityResult> getReturnval() {
        // The list is created on first access, so callers never see null and may add results in
        // place. The returned list is live, not a copy.
        if (returnval == null) {
            returnval = new ArrayList<HostDatastoreSystemVmFileAccessibilityResult>();
        }
        return this.returnval;
    }

}
