package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The reply is the root element. The returnval element is not marked required, so a reply may
 * carry no results.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "ClearMetadataResponse")
public class ClearMetadataResponse
    implements Serializable
{

    // Optional. If the reply has no elements, this stays null until getReturnval creates an empty
    // list.
    protected List<VirtualMachineMetadataManagerVmMetadataResult> returnval;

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
     * {@link VirtualMachineMetadataManagerVmMetadataResult }
     * 
     * 
     */
    public List<VirtualMachineMetadataManagerVmMetadataResult> getReturnval() {
        // The list is created on first access, so callers always get a list, which may be empty,
        // and never null.
        if (returnval == null) {
            returnval = new ArrayList<VirtualMachineMetadataManagerVmMetadataResult>();
        }
        return this.returnval;
    }

}
