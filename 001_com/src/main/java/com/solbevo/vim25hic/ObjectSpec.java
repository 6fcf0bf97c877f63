/*
 * Holds one managed object reference for JAXB binding, plus an optional skip flag and a list of
 * SelectionSpec entries, serialized in the order obj, skip, selectSet.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectSpec", propOrder = {
    "obj",
    "skip",
    "selectSet"
})
public class ObjectSpec
    extends DynamicData
    implements Serializable
{

    protected ManagedObjectReference obj;
    // Stored as a wrapper Boolean, so isSkip returns null when no value was ever set.
    protected Boolean skip;
    protected List<SelectionSpec> selectSet;

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference value) {
        this.obj = value;
    }

    public Boolean isSkip() {
        return skip;
    }

    public void setSkip(Boolean value) {
        this.skip = value;
    }

    public List<SelectionSpec> getSelectSet() {
        // The list is created on first call and returned live, with no setter, so callers fill it
        // by adding to the returned list.
        if (selectSet == null) {
            selectSet = new ArrayList<>();
        }
        return this.selectSet;
    }

}
