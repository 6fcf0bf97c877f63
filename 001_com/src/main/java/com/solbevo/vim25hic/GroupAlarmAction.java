package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The group alarm action
 * represents a group of AlarmActions.
 * 
 * <p>Java class for GroupAlarmAction complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupAlarmAction", propOrder = {
    "action"
})
public class GroupAlarmAction
    extends AlarmAction
    implements Serializable
{

    // Items are typed as the base AlarmAction, so subclasses round-trip through xsi:type only when
    // the JAXB context knows them. A GroupAlarmAction is itself an AlarmAction, so nesting is
    // allowed.
    @XmlElement(required = true)
    protected List<AlarmAction> action;

    /**
     * Gets the value of the action property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the action property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAction().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AlarmAction }
     * 
     * 
     */
    public List<AlarmAction> getAction() {
        // Lazy creation keeps this getter from returning null. With no setter, callers add actions
        // to the returned live list.
        if (action == null) {
            action = new ArrayList<AlarmAction>();
        }
        return this.action;
    }

}
