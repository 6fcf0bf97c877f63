/*
 * Holds a list of PropertySpec and a list of ObjectSpec, marshalled in that order; with no
 * setters, callers fill them by adding to the lists the getters return.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyFilterSpec", propOrder = {
    "propSet",
    "objectSet"
})
public class PropertyFilterSpec
    extends DynamicData
    implements Serializable
{

    protected List<PropertySpec> propSet;
    protected List<ObjectSpec> objectSet;

    // Creates the list on first call so it is never null, and returns the same live list on later
    // calls.
    public List<PropertySpec> getPropSet() {
        if (propSet == null) {
            propSet = new ArrayList<>();
        }
        return this.propSet;
    }

    public List<ObjectSpec> getObjectSet() {
        if (objectSet == null) {
            objectSet = new ArrayList<>();
        }
        return this.objectSet;
    }

}
