/*
 * JAXB-bound argument bean for unmarking service provider entities: a required target reference
 * followed by a list of entity references, marshalled in the order propOrder fixes.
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
@XmlType(name = "UnmarkServiceProviderEntitiesRequestType", propOrder = {"_this", "entity"})
public class UnmarkServiceProviderEntitiesRequestType implements Serializable {

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    protected List<ManagedObjectReference> entity;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    // Creates the list on first call and returns the live instance, so callers add entities to it
    // directly, since there is no setter; an untouched list marshals as no entity elements.
    public List<ManagedObjectReference> getEntity() {
        if (entity == null) {
            entity = new ArrayList<ManagedObjectReference>();
        }
        return this.entity;
    }
}
