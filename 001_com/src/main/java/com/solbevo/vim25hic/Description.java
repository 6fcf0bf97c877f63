/*
 * Binds Description, a DynamicData subclass holding one string element, label, which JAXB reads
 * and writes through the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Description", propOrder = {
    "label"
})
public class Description
    extends DynamicData
    implements Serializable
{

    // The label stays null until setLabel runs, and getLabel returns it unchanged.
    protected String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

}
