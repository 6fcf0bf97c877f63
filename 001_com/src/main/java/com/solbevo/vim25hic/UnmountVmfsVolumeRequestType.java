/*
 * JAXB-bound argument bean for unmounting a VMFS volume: a required target reference followed by
 * the required volume UUID string, in that propOrder sequence.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnmountVmfsVolumeRequestType", propOrder = {"_this", "vmfsUuid"})
public class UnmountVmfsVolumeRequestType implements Serializable {

    // Every field bound here must appear in propOrder, or JAXB rejects the class when building its
    // context.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected String vmfsUuid;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getVmfsUuid() {
        return vmfsUuid;
    }

    // The UUID is stored exactly as given, with no format or null check.
    public void setVmfsUuid(String value) {
        this.vmfsUuid = value;
    }
}
