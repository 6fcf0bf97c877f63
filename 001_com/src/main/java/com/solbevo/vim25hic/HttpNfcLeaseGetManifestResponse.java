package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type used as the root response element. Each manifest entry becomes its own returnval
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "HttpNfcLeaseGetManifestResponse")
public class HttpNfcLeaseGetManifestResponse
    implements Serializable
{

    // Stays null when the response holds no entries, until getReturnval is called.
    protected List<HttpNfcLeaseManifestEntry> returnval;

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
     * {@link HttpNfcLeaseManifestEntry }
     * 
     * 
     */
    public List<HttpNfcLeaseManifestEntry> getReturnval() {
        // Created on first read, so an empty manifest reads as an empty list, never null. There is
        // no setter.
        if (returnval == null) {
            returnval = new ArrayList<HttpNfcLeaseManifestEntry>();
        }
        return this.returnval;
    }

}
