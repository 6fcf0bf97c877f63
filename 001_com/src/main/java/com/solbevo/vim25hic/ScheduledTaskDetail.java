/*
 * Extends TypeDescription with one frequency string, bound by field under the ScheduledTaskDetail
 * XML type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScheduledTaskDetail", propOrder = {
    "frequency"
})
public class ScheduledTaskDetail
    extends TypeDescription
    implements Serializable
{

    // required = true only describes the schema and nothing here rejects null, so callers must set
    // frequency before marshalling.
    @XmlElement(required = true)
    protected String frequency;

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String value) {
        this.frequency = value;
    }

}
