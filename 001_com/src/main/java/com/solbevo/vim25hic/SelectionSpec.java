/*
 * Holds one name string, the only element in its propOrder, which stays null until set;
 * @XmlSeeAlso adds TraversalSpec so JAXB can bind that subclass where a SelectionSpec is declared.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SelectionSpec", propOrder = {
    "name"
})
@XmlSeeAlso({
    TraversalSpec.class
})
public class SelectionSpec
    extends DynamicData
    implements Serializable
{

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
