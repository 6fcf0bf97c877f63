/*
 * Base custom field value, which holds only an integer key; subclasses add the actual value.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomFieldValue", propOrder = {
    "key"
})
@XmlSeeAlso({
    // Listing this subclass lets an xsi:type attribute turn a declared CustomFieldValue into the
    // string form when unmarshalling.
    CustomFieldStringValue.class
})
public class CustomFieldValue extends DynamicData implements Serializable
{

    // This is a primitive int, so a missing element reads as 0 and cannot be told apart from a
    // real key of 0.
    protected int key;

    public int getKey() {
        return key;
    }


    public void setKey(int value) {
        this.key = value;
    }

}
