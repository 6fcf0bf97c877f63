package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes the returnval field directly, bypassing the getter. A
 * missing element therefore leaves the field null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "SendKeysWithRefCntResponse")
public class SendKeysWithRefCntResponse
    implements Serializable
{

    protected List<CryptoKeyResult> returnval;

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
     * {@link CryptoKeyResult }
     * 
     * 
     */
    public List<CryptoKeyResult> getReturnval() {
        // The list is created on first read, so callers never get null. An absent element and an
        // empty list look the same to them.
        if (returnval == null) {
            returnval = new ArrayList<CryptoKeyResult>();
        }
        return this.returnval;
    }

}
