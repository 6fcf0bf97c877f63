/*
 * Holds the parameters of a make-directory request, which JAXB marshals in the fixed order _this,
 * name, datacenter, createParentDirectories. Only _this and name are marked required; datacenter
 * and createParentDirectories are optional, and a null in either leaves that element out of the
 * XML. Fields are bound directly, so the accessors do no checks.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MakeDirectoryRequestType", propOrder = {"_this", "name", "datacenter", "createParentDirectories"})
public class MakeDirectoryRequestType
        implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected String name;
    protected ManagedObjectReference datacenter;
    protected Boolean createParentDirectories;

    public ManagedObjectReference getThis() {
        return _this;
    }


    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getName() {
        return name;
    }


    public void setName(String value) {
        this.name = value;
    }


    public ManagedObjectReference getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(ManagedObjectReference value) {
        this.datacenter = value;
    }

    // Returns a Boolean rather than a boolean, so null can stand for an omitted element, distinct
    // from an explicit false.
    public Boolean isCreateParentDirectories() {
        return createParentDirectories;
    }

    public void setCreateParentDirectories(Boolean value) {
        this.createParentDirectories = value;
    }

}
