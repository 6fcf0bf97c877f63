/*
 * Wraps a list of OptionValue items as the XML type ArrayOfOptionValue, extending DynamicData and
 * bound by field access.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOptionValue")
public class ArrayOfOptionValue
    extends DynamicData
    implements Serializable
{

    protected List<OptionValue> optionValue;

    /**
     * Creates the list on the first call, so the result is never null; callers edit this live
     * list, as no setter exists.
     */
    public List<OptionValue> getOptionValue() {
        if (optionValue == null) {
            optionValue = new ArrayList<OptionValue>();
        }
        return this.optionValue;
    }

}
