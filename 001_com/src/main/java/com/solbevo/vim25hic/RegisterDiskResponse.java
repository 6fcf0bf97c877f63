/*
 * Binds the RegisterDiskResponse root element, whose one child, returnval, is unmarshalled into a
 * VStorageObject. Access goes through the field rather than the getter and setter.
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
@XmlRootElement(name = "RegisterDiskResponse")
public class RegisterDiskResponse
    implements Serializable
{

    @XmlElement(required = true)
    protected VStorageObject returnval;

    public VStorageObject getReturnval() {
        return returnval;
    }

    public void setReturnval(VStorageObject value) {
        this.returnval = value;
    }

}
