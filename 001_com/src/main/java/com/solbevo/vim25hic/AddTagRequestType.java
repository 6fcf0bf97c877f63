/*
 * JAXB-bound request that pairs a required target reference with a list of Tag values, written in
 * the order _this then tag.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddTagRequestType", propOrder = { "_this", "tag" })
public class AddTagRequestType implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected List<Tag> tag;

    public ManagedObjectReference getThis()
    {
        return _this;
    }

    public void setThis(ManagedObjectReference value)
    {
        _this = value;
    }

    // Lazily creates the list and returns it live for callers to fill. An untouched or empty list
    // produces no tag elements, even though the schema marks them required.
    public List<Tag> getTag()
    {
        if (tag == null) {
            tag = new ArrayList<>();
        }
        return tag;
    }

}
