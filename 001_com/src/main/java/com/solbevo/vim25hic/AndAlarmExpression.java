/*
 * Holds a list of nested alarm expressions under the XML type AndAlarmExpression, which is itself
 * an alarm expression, so expressions can nest.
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
@XmlType(name = "AndAlarmExpression", propOrder = {
    "expression"
})
public class AndAlarmExpression
    extends AlarmExpression
    implements Serializable
{

    @XmlElement(required = true)
    protected List<AlarmExpression> expression;

    // Creates the list on the first call and returns the live list, so callers add child
    // expressions through it; the class has no setter.
    public List<AlarmExpression> getExpression() {
        if (expression == null) {
            expression = new ArrayList<AlarmExpression>();
        }
        return this.expression;
    }

}
