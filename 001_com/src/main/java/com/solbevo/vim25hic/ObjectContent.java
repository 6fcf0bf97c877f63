/*
 * Pairs a ManagedObjectReference with a list of DynamicProperty entries, obj first and then
 * propSet, bound by field access.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectContent", propOrder = {
    "obj",
    "propSet"
})
public class ObjectContent
    extends DynamicData
    implements Serializable
{

    protected ManagedObjectReference obj;
    protected List<DynamicProperty> propSet;

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference value) {
        this.obj = value;
    }

    // Creates the list on the first call and returns it live, never null; no setter exists, so
    // entries are added to the returned list.
    public List<DynamicProperty> getPropSet() {
        if (propSet == null) {
            propSet = new ArrayList<>();
        }
        return this.propSet;
    }

}
