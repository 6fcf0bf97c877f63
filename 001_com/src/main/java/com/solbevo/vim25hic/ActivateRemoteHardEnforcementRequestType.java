/*
 * Request wrapper pairing the target reference with an integer timeout. The two elements marshal
 * in the propOrder sequence, _this first and then the timeout.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivateRemoteHardEnforcementRequestType", propOrder = {
    "_this",
    "remoteHardEnforcementTimeout"
})
public class ActivateRemoteHardEnforcementRequestType implements Serializable
{

    // Required in the schema mapping, but no check stops it from being null.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Primitive int, so the element is always written and reads as 0 when absent. A zero timeout
    // therefore cannot be told apart from one that was never set.
    protected int remoteHardEnforcementTimeout;

    public ManagedObjectReference getThis()
    {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public int getRemoteHardEnforcementTimeout()
    {
        return remoteHardEnforcementTimeout;
    }

    public void setRemoteHardEnforcementTimeout(int value) {
        this.remoteHardEnforcementTimeout = value;
    }

}
