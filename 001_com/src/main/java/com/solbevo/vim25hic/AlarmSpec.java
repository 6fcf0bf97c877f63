package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * An alarm as sent to the server; an AlarmInfo read back can be sent whole as the spec.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlarmSpec", propOrder = {
    "name",
    "enabled"
})
@XmlSeeAlso({
    AlarmInfo.class
})
public class AlarmSpec
    extends DynamicData
    implements Serializable
{

    protected String name;
    protected boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

}
