/*
 * JAXB-bound migration fault adding one string element, resolution, to MigrationFault, exposed by
 * a plain getter and setter.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WillLoseHAProtection", propOrder = {
    "resolution"
})
public class WillLoseHAProtection
    extends MigrationFault
    implements Serializable
{

    // Required in the schema, yet the setter accepts null without checking.
    @XmlElement(required = true)
    protected String resolution;

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String value) {
        this.resolution = value;
    }

}
