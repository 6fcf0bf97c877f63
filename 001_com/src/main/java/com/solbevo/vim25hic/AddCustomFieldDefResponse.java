/*
 * Anonymous-typed root element wrapping one returned field definition. The accessors pass that
 * object reference in and out unchanged.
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
@XmlRootElement(name = "AddCustomFieldDefResponse")
public class AddCustomFieldDefResponse implements Serializable
{

    // Required in the schema mapping only; it remains null until it is assigned or unmarshalled.
    @XmlElement(required = true)
    protected CustomFieldDef returnval;

    public CustomFieldDef getReturnval()
    {
        return returnval;
    }

    public void setReturnval(CustomFieldDef value) {
        this.returnval = value;
    }

}
