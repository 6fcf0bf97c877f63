package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "RemoveKeysWithRefCntResponse")
public class RemoveKeysWithRefCntResponse
    implements Serializable
{

    // Stays null until JAXB fills it while unmarshalling or until getReturnval() is first called.
    protected List<CryptoKeyResult> returnval;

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
     * {@link CryptoKeyResult }
     * 
     * 
     */
    public List<CryptoKeyResult> getReturnval() {
        // Creates the list on first read, so an empty reply gives an empty list, never null.
        if (returnval == null) {
            returnval = new ArrayList<CryptoKeyResult>();
        }
        return this.returnval;
    }

}
