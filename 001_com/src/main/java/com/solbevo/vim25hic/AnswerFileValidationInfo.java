/*
 * Pairs a required status string with a required ProfileExecuteResult, written status first, and
 * extends the dynamic data base.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnswerFileValidationInfo", propOrder = {
    "status",
    "result"
})
public class AnswerFileValidationInfo
    extends DynamicData
    implements Serializable
{

    // A plain string; this class checks it against no set of allowed values.
    @XmlElement(required = true)
    protected String status;
    // Required only in the schema mapping; the setter accepts null.
    @XmlElement(required = true)
    protected ProfileExecuteResult result;

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public ProfileExecuteResult getResult() {
        return result;
    }

    public void setResult(ProfileExecuteResult value) {
        this.result = value;
    }

}
