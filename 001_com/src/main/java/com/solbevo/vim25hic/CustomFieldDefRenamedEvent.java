/*
 * Event for a renamed custom field definition. It adds the new name as a required element on top
 * of the fields of its parent event.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomFieldDefRenamedEvent", propOrder = {
    "newName"
})
public class CustomFieldDefRenamedEvent extends CustomFieldDefEvent implements Serializable
{

    // Only the new name is held here; any other data comes from the parent event type.
    @XmlElement(required = true)
    protected String newName;

    public String getNewName() {
        return newName;
    }


    public void setNewName(String value) {
        this.newName = value;
    }

}
