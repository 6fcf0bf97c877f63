/*
 * Request body for ApplyEntitiesConfig: a required target reference followed by an optional list
 * of host profile configuration specs, written in that order.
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
@XmlType(name = "ApplyEntitiesConfigRequestType", propOrder = {
    "_this",
    "applyConfigSpecs"
})
public class ApplyEntitiesConfigRequestType
    implements Serializable
{

    // Named _this because this is reserved, and exposed through getThis and setThis.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    protected List<ApplyHostProfileConfigurationSpec> applyConfigSpecs;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    // Creates the list on the first call and returns it live; callers add specs through it, and an
    // empty list writes no spec elements.
    public List<ApplyHostProfileConfigurationSpec> getApplyConfigSpecs() {
        if (applyConfigSpecs == null) {
            applyConfigSpecs = new ArrayList<ApplyHostProfileConfigurationSpec>();
        }
        return this.applyConfigSpecs;
    }

}
