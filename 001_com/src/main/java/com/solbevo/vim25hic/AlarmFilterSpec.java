/*
 * DynamicData subtype describing an alarm filter: a list of ManagedEntityStatus values plus
 * optional entity and trigger type strings. The three elements are written in the order status,
 * typeEntity, typeTrigger. The two strings may stay null and are then omitted.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlarmFilterSpec", propOrder = { "status", "typeEntity", "typeTrigger" })
public class AlarmFilterSpec extends DynamicData implements Serializable
{

    // Enum values in this list are written to XML as schema strings rather than as a named enum
    // type.
    @XmlSchemaType(name = "string")
    protected List<ManagedEntityStatus> status;
    protected String typeEntity;
    protected String typeTrigger;

    // There is no setter for status, so callers add values to the live list returned here. An
    // empty list writes no status elements.
    public List<ManagedEntityStatus> getStatus()
    {
        if (status == null) {
            status = new ArrayList<>();
        }
        return status;
    }

    public String getTypeEntity()
    {
        return typeEntity;
    }

    public void setTypeEntity(String value)
    {
        typeEntity = value;
    }

    public String getTypeTrigger()
    {
        return typeTrigger;
    }

    public void setTypeTrigger(String value)
    {
        typeTrigger = value;
    }

}
