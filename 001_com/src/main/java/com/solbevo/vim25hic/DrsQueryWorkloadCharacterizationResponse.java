package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type bound to a root element, so the response body unmarshals straight into it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "DrsQueryWorkloadCharacterizationResponse")
public class DrsQueryWorkloadCharacterizationResponse
    implements Serializable
{

    protected List<DrsWorkloadCharacterization> returnval;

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
     * {@link DrsWorkloadCharacterization }
     * 
     * 
     */
    public List<DrsWorkloadCharacterization> getReturnval() {
        // Built on first call, so callers never see null and can add entries directly to the
        // returned list.
        if (returnval == null) {
            returnval = new ArrayList<DrsWorkloadCharacterization>();
        }
        return this.returnval;
    }

}
