/*
 * VM event that adds an optional log location string. It is also the parent of the started,
 * succeeded and failed customization events.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomizationEvent", propOrder = {
    "logLocation"
})
@XmlSeeAlso({
    // These subclasses are listed so that JAXB can unmarshal each of them from an xsi:type
    // attribute.
    CustomizationStartedEvent.class,
    CustomizationSucceeded.class,
    CustomizationFailed.class
})
public class CustomizationEvent extends VmEvent implements Serializable
{

    protected String logLocation;

    public String getLogLocation() {
        return logLocation;
    }


    public void setLogLocation(String value) {
        this.logLocation = value;
    }

}
