/*
 * Wraps a list of ManagedObjectReference items as the XML type ArrayOfManagedObjectReference;
 * unlike the other list wrappers here, it only implements Serializable and does not extend
 * DynamicData.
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
@XmlType(name = "ArrayOfManagedObjectReference", propOrder = {
    "managedObjectReference"
})
public class ArrayOfManagedObjectReference
    implements Serializable
{

    // Each item is written as an element named ManagedObjectReference, with a capital M, rather
    // than under the field name.
    @XmlElement(name = "ManagedObjectReference")
    protected List<ManagedObjectReference> managedObjectReference;

    // Lazily creates an empty list, so the result is never null; add or remove items on the
    // returned list itself.
    public List<ManagedObjectReference> getManagedObjectReference() {
        if (managedObjectReference == null) {
            managedObjectReference = new ArrayList<>();
        }
        return this.managedObjectReference;
    }

}
