/*
 * Maps the XML VirtualDeviceConfigSpec type: an operation paired with the VirtualDevice it applies
 * to. With no propOrder given, the order of the two elements is left to the JAXB runtime.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualDeviceConfigSpec")
public class VirtualDeviceConfigSpec
    extends DynamicData
    implements Serializable
{

    protected VirtualDeviceConfigSpecOperation operation;

    public VirtualDeviceConfigSpecOperation getOperation() {
        return operation;
    }

    public void setOperation(VirtualDeviceConfigSpecOperation value) {
        this.operation = value;
    }

    protected VirtualDevice device;

    public VirtualDevice getDevice() {
        return device;
    }

    public void setDevice(VirtualDevice value) {
        this.device = value;
    }

}
