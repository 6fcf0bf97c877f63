/*
 * JAXB-bound request that pairs a required target reference with a list of DVPortgroupConfigSpec
 * entries. Element order is _this then spec, as set by propOrder.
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
@XmlType(name = "AddNsxPortgroupRequestType", propOrder = { "_this", "spec" })
public class AddNsxPortgroupRequestType implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    protected List<DVPortgroupConfigSpec> spec;

    public ManagedObjectReference getThis()
    {
        return _this;
    }

    public void setThis(ManagedObjectReference value)
    {
        _this = value;
    }

    // There is no setter for spec, so callers add specs to the live list returned here. It is
    // created empty when absent, so the result is never null.
    public List<DVPortgroupConfigSpec> getSpec()
    {
        if (spec == null) {
            spec = new ArrayList<>();
        }
        return spec;
    }

}
