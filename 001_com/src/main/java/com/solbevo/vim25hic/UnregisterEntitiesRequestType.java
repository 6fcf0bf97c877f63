/*
 * JAXB-bound argument bean for unregistering entities: a required target reference, a required
 * consumer context and a list of entity references, marshalled in that propOrder sequence.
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
@XmlType(name = "UnregisterEntitiesRequestType", propOrder = {"_this", "context", "entity"})
public class UnregisterEntitiesRequestType implements Serializable {

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected OvfConsumerContext context;
    // Marked required although the getter creates it lazily; an empty list still marshals as no
    // entity elements.
    @XmlElement(required = true)
    protected List<ManagedObjectReference> entity;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public OvfConsumerContext getContext() {
        return context;
    }

    // Stores the context as given, with no null check.
    public void setContext(OvfConsumerContext value) {
        this.context = value;
    }

    // Creates the list on first call and returns the live instance, so callers add entities to it
    // directly, since there is no setter; repeated calls return the same list.
    public List<ManagedObjectReference> getEntity() {
        if (entity == null) {
            entity = new ArrayList<ManagedObjectReference>();
        }
        return this.entity;
    }
}
