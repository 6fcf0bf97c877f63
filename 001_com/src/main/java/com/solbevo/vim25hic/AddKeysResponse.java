/*
 * Root element AddKeysResponse that wraps a list of CryptoKeyResult values named returnval, bound
 * straight to the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "returnval" })
@XmlRootElement(name = "AddKeysResponse")
public class AddKeysResponse implements Serializable
{

    protected List<CryptoKeyResult> returnval;

    // Creates the list on first access, so JAXB and callers both fill the same returned list
    // instead of setting a new one.
    public List<CryptoKeyResult> getReturnval()
    {
        if (returnval == null) {
            returnval = new ArrayList<>();
        }
        return returnval;
    }

}
