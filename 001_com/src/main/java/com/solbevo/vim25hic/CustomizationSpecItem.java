/*
 * Wraps one CustomizationSpec in the CustomizationSpecItem XML type, and FIELD access makes JAXB
 * marshal it straight from the field rather than through the accessors.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomizationSpecItem")
public class CustomizationSpecItem
    extends DynamicData
    implements Serializable
{

    /**
     * This field is null until setSpec is called, and the getter returns the stored reference as
     * is.
     */
    protected CustomizationSpec spec;

    public CustomizationSpec getSpec() {
        return spec;
    }

    public void setSpec(CustomizationSpec value) {
        this.spec = value;
    }

}
