/*
 * Anonymous-typed root element whose result is a raw byte array. The accessors store and return
 * that array as-is.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "ActivateCredentialResponse")
public class ActivateCredentialResponse implements Serializable
{

    // JAXB maps byte[] to base64Binary by default, so the bytes travel as encoded text. The getter
    // hands back this same array, not a copy.
    @XmlElement(required = true)
    protected byte[] returnval;

    public byte[] getReturnval()
    {
        return returnval;
    }

    public void setReturnval(byte[] value) {
        this.returnval = value;
    }

}
