/*
 * Holds a mark-service-provider-entities request: a required _this reference followed by zero or
 * more entity references, written in that order. Fields are bound directly.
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
@XmlType(name = "MarkServiceProviderEntitiesRequestType", propOrder = {"_this", "entity"})
public class MarkServiceProviderEntitiesRequestType
        implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    protected List<ManagedObjectReference> entity;

    public ManagedObjectReference getThis() {
        return _this;
    }


    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    // Creates the list on first call and returns the live list, so callers add entities to it
    // directly; there is no setter, and an empty list writes no entity elements.
    public List<ManagedObjectReference> getEntity() {
        if (entity == null) {
            entity = new ArrayList<ManagedObjectReference>();
        }
        return this.entity;
    }

}
