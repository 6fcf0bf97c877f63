package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds a list of per-object faults after the inherited DvsFault elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DvsApplyOperationFault", propOrder = {
    "objectFault"
})
public class DvsApplyOperationFault
    extends DvsFault
    implements Serializable
{

    // Required in the schema, yet an empty list writes no objectFault elements at all.
    @XmlElement(required = true)
    protected List<DvsApplyOperationFaultFaultOnObject> objectFault;

    /**
     * Gets the value of the objectFault property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the objectFault property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getObjectFault().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DvsApplyOperationFaultFaultOnObject }
     * 
     * 
     */
    public List<DvsApplyOperationFaultFaultOnObject> getObjectFault() {
        // Created on first access so callers can add without a null check; the returned list is
        // the stored one, not a copy.
        if (objectFault == null) {
            objectFault = new ArrayList<DvsApplyOperationFaultFaultOnObject>();
        }
        return this.objectFault;
    }

}
