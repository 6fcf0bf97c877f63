package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type bound as the root response element, with returnval its only mapped field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "HostdGenerateHostConfigTaskSpecResponse")
public class HostdGenerateHostConfigTaskSpecResponse
    implements Serializable
{

    // Not required, so a response without returnval leaves this null and callers must check before
    // use.
    protected ApplyHostProfileConfigurationSpec returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link ApplyHostProfileConfigurationSpec }
     *     
     */
    public ApplyHostProfileConfigurationSpec getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link ApplyHostProfileConfigurationSpec }
     *     
     */
    public void setReturnval(ApplyHostProfileConfigurationSpec value) {
        this.returnval = value;
    }

}
