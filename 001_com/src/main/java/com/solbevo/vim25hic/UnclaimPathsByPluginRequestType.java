/*
 * Request payload that binds two required elements, _this then pluginName, from its fields in
 * propOrder sequence. Reordering that list changes the XML element order, and the accessors accept
 * any value, including null, without checks.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnclaimPathsByPluginRequestType", propOrder = {
    "_this",
    "pluginName"
})
public class UnclaimPathsByPluginRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected String pluginName;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String value) {
        this.pluginName = value;
    }

}
