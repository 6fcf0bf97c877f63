/*
 * Enum with a single constant for its XML type. Unlike the power-state enum it has no fromValue
 * lookup; JAXB converts between the string and the constant through XmlEnumValue.
 */
package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Written as its plain string value; value() gives that string.
 */
@XmlType(name = "VirtualMachineToolsRunningStatus")
@XmlEnum
public enum VirtualMachineToolsRunningStatus {

    @XmlEnumValue("guestToolsRunning")
    GUEST_TOOLS_RUNNING("guestToolsRunning");
    private final String value;

    VirtualMachineToolsRunningStatus(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

}
