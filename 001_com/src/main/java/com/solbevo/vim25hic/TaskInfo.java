/*
 * Describes one task as a JAXB-bound bean: its key, state, result, error, target entity and
 * description id, each in a field with a plain getter and setter. JAXB reads the fields directly.
 * Nothing here ties state to result or error, so callers must check those together.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskInfo")
public class TaskInfo
    extends DynamicData
    implements Serializable
{

    protected String key;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    /**
     * Holds one of the four TaskInfoState constants, or null while unset.
     */
    protected TaskInfoState state;

    public TaskInfoState getState() {
        return state;
    }

    public void setState(TaskInfoState value) {
        this.state = value;
    }

    /**
     * Typed Object, so the runtime class of the stored value decides how JAXB writes it; a reader
     * must check the type before casting.
     */
    protected Object result;

    public Object getResult() {
        return result;
    }

    public void setResult(Object value) {
        this.result = value;
    }

    protected LocalizedMethodFault error;

    public LocalizedMethodFault getError() {
        return error;
    }

    public void setError(LocalizedMethodFault value) {
        this.error = value;
    }

    protected ManagedObjectReference entity;

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

    protected String descriptionId;

    public String getDescriptionId() {
        return descriptionId;
    }

    public void setDescriptionId(String value) {
        this.descriptionId = value;
    }

}
