/*
 * Carries a type string, a boxed all flag and a list of path strings, marshalled in exactly that
 * propOrder sequence.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertySpec", propOrder = {
    "type",
    "all",
    "pathSet"
})
public class PropertySpec
    extends DynamicData
    implements Serializable
{

    protected String type;
    protected Boolean all;
    protected List<String> pathSet;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    // Returns the stored Boolean as is, so it stays null until setAll is called or unmarshalling
    // sets it.
    public Boolean isAll() {
        return all;
    }

    public void setAll(Boolean value) {
        this.all = value;
    }

    // Creates an empty list on first call instead of returning null; there is no setter, so paths
    // are added to the returned list.
    public List<String> getPathSet() {
        if (pathSet == null) {
            pathSet = new ArrayList<>();
        }
        return this.pathSet;
    }

}
