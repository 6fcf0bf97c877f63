/*
 * Holds one named value as a JAXB bean, with name as a String and val as any Object, each exposed
 * through a plain getter and setter.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder writes name before val in the XML, even though val is declared first in the class
 * body.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicProperty", propOrder = {
    "name",
    "val"
})
public class DynamicProperty
    extends DynamicData
    implements Serializable
{

    protected Object val;

    public Object getVal() {
        return val;
    }

    public void setVal(Object value) {
        this.val = value;
    }

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
