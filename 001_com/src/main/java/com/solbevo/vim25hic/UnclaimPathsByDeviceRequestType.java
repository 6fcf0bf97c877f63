/*
 * Request payload that binds two required elements, _this then deviceUid, from its fields in the
 * order given by propOrder. Neither accessor validates its value, so a null or empty device id is
 * stored and sent as is.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnclaimPathsByDeviceRequestType", propOrder = {
    "_this",
    "deviceUid"
})
public class UnclaimPathsByDeviceRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected String deviceUid;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String value) {
        this.deviceUid = value;
    }

}
