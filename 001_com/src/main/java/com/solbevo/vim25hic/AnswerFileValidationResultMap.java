/*
 * Associates a required host reference with an optional validation result and an optional fault,
 * written host first. Nothing in the class requires exactly one of the two to be set.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnswerFileValidationResultMap", propOrder = {
    "host",
    "validationResult",
    "fault"
})
public class AnswerFileValidationResultMap
    extends DynamicData
    implements Serializable
{

    // Refers to the host through a ManagedObjectReference rather than holding host data.
    @XmlElement(required = true)
    protected ManagedObjectReference host;
    protected AnswerFileValidationResult validationResult;
    // Independent of validationResult; setting one does not clear the other.
    protected LocalizedMethodFault fault;

    public ManagedObjectReference getHost() {
        return host;
    }

    public void setHost(ManagedObjectReference value) {
        this.host = value;
    }

    public AnswerFileValidationResult getValidationResult() {
        return validationResult;
    }

    public void setValidationResult(AnswerFileValidationResult value) {
        this.validationResult = value;
    }

    public LocalizedMethodFault getFault() {
        return fault;
    }

    public void setFault(LocalizedMethodFault value) {
        this.fault = value;
    }

}
