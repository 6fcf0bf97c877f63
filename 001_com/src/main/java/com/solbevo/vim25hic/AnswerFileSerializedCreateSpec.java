/*
 * Create spec that supplies its content as one required configuration string, on top of the
 * inherited validating flag.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnswerFileSerializedCreateSpec", propOrder = {
    "answerFileConfigString"
})
public class AnswerFileSerializedCreateSpec
    extends AnswerFileCreateSpec
    implements Serializable
{

    // Stored as given; the class neither parses nor checks the string, and the setter accepts
    // null.
    @XmlElement(required = true)
    protected String answerFileConfigString;

    public String getAnswerFileConfigString() {
        return answerFileConfigString;
    }

    public void setAnswerFileConfigString(String value) {
        this.answerFileConfigString = value;
    }

}
