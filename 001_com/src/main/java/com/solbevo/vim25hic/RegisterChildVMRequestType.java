/*
 * Request body with four children written in the fixed order _this, path, name, host. Only _this
 * and path are schema-required. name and host carry no @XmlElement and so are optional elements
 * that are skipped when null.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterChildVMRequestType", propOrder = {
    "_this",
    "path",
    "name",
    "host"
})
public class RegisterChildVMRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required in the schema; at runtime a null path is still omitted from output rather than
    // rejected.
    @XmlElement(required = true)
    protected String path;
    // Without @XmlElement this field still binds under FIELD access, using its own name, as an
    // optional element.
    protected String name;
    protected ManagedObjectReference host;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public ManagedObjectReference getHost() {
        return host;
    }

    public void setHost(ManagedObjectReference value) {
        this.host = value;
    }

}
