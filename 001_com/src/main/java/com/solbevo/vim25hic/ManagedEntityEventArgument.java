/*
 * Extends EntityEventArgument with one required entity element holding a managed object reference,
 * written after any elements the parent type defines. The accessors only get and set the field,
 * and nothing checks for null.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ManagedEntityEventArgument", propOrder = {"entity"})
public class ManagedEntityEventArgument
        extends EntityEventArgument
        implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference entity;

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

}
