/*
 * Fault bean that carries a list of AnswerFileUpdateFailure entries on top of the inherited
 * VimFault fields.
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
@XmlType(name = "AnswerFileUpdateFailed", propOrder = {
    "failure"
})
public class AnswerFileUpdateFailed
    extends VimFault
    implements Serializable
{

    @XmlElement(required = true)
    protected List<AnswerFileUpdateFailure> failure;

    // Created empty on the first call and returned live; add entries through it, because the class
    // has no setter.
    public List<AnswerFileUpdateFailure> getFailure() {
        if (failure == null) {
            failure = new ArrayList<AnswerFileUpdateFailure>();
        }
        return this.failure;
    }

}
