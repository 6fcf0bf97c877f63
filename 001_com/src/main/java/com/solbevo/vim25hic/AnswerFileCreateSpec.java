/*
 * Base spec with an optional validating flag; @XmlSeeAlso makes JAXB aware of its two subclasses
 * when only this type is known.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnswerFileCreateSpec", propOrder = {
    "validating"
})
@XmlSeeAlso({
    AnswerFileOptionsCreateSpec.class,
    AnswerFileSerializedCreateSpec.class
})
public class AnswerFileCreateSpec
    extends DynamicData
    implements Serializable
{

    protected Boolean validating;

    // Returns the boxed value, which is null when the element was absent, so unboxing it directly
    // would throw.
    public Boolean isValidating() {
        return validating;
    }

    public void setValidating(Boolean value) {
        this.validating = value;
    }

}
