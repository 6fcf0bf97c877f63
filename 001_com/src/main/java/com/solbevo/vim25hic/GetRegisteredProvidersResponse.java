package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type under the GetRegisteredProvidersResponse root element. There is no setter, so
 * callers fill the live list returned by getReturnval.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "GetRegisteredProvidersResponse")
public class GetRegisteredProvidersResponse implements Serializable {

    protected List<ExternalStatsManagerProviderInfo> returnval;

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
     * {@link ExternalStatsManagerProviderInfo }
     * 
     * 
     */
    public List<ExternalStatsManagerProviderInfo> getReturnval() {
        // Lazy creation means this getter never returns null. An absent list and an empty list
        // both read as empty, and a list never touched stays null and writes no elements.
        if (returnval == null) {
            returnval = new ArrayList<ExternalStatsManagerProviderInfo>();
        }
        return this.returnval;
    }

}
