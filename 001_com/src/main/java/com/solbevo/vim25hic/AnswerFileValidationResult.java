/*
 * Holds a required status string and an optional list of AnswerFileUpdateFailure errors,
 * serialized in that order.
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
@XmlType(name = "AnswerFileValidationResult", propOrder = {
    "status",
    "error"
})
public class AnswerFileValidationResult
    extends DynamicData
    implements Serializable
{

    @XmlElement(required = true)
    protected String status;
    // Stays null until getError runs, and neither a null nor an empty list produces error
    // elements.
    protected List<AnswerFileUpdateFailure> error;

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    // Returns the live list, creating it if needed; the class has no setter.
    public List<AnswerFileUpdateFailure> getError() {
        if (error == null) {
            error = new ArrayList<AnswerFileUpdateFailure>();
        }
        return this.error;
    }

}
