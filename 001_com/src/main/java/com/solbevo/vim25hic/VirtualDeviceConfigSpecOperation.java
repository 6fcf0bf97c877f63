/*
 * Maps the XML VirtualDeviceConfigSpecOperation enumeration onto three constants, each holding the
 * lowercase string that JAXB reads and writes.
 */
package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "VirtualDeviceConfigSpecOperation")
@XmlEnum
public enum VirtualDeviceConfigSpecOperation {

    @XmlEnumValue("add")
    ADD("add"),
    @XmlEnumValue("remove")
    REMOVE("remove"),
    @XmlEnumValue("edit")
    EDIT("edit");

    private final String value;

    VirtualDeviceConfigSpecOperation(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans values() and matches exactly, so fromValue("edit") returns EDIT, while "Edit" or null
     * falls through and throws an IllegalArgumentException with the input as its message.
     */
    public static VirtualDeviceConfigSpecOperation fromValue(String v) {
        for (VirtualDeviceConfigSpecOperation c : VirtualDeviceConfigSpecOperation.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
