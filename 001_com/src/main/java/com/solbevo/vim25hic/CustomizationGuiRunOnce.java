/*
 * Holds a list of command strings. The list has no setter and is created the first time the getter
 * is called.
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
@XmlType(name = "CustomizationGuiRunOnce", propOrder = {
    "commandList"
})
public class CustomizationGuiRunOnce extends DynamicData implements Serializable
{

    // This is marked required, but a null or empty list writes no commandList elements, and
    // nothing here checks it.
    @XmlElement(required = true)
    protected List<String> commandList;

    // This returns the live list, so callers add commands by changing the result, for example
    // getCommandList().add(cmd).
    public List<String> getCommandList() {
        if (commandList == null) {
            commandList = new ArrayList<String>();
        }
        return this.commandList;
    }

}
