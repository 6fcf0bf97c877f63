/*
 * Enumerates the four task states and maps each one to the lowercase string that JAXB writes and
 * reads through @XmlEnumValue.
 */
package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TaskInfoState")
@XmlEnum
public enum TaskInfoState {

    @XmlEnumValue("queued")
    QUEUED("queued"),
    @XmlEnumValue("running")
    RUNNING("running"),
    @XmlEnumValue("success")
    SUCCESS("success"),
    @XmlEnumValue("error")
    ERROR("error");

    private final String value;

    TaskInfoState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans values() in order and returns the first exact, case-sensitive match. For example,
     * fromValue("running") gives RUNNING, while "Running" or null falls through and throws
     * IllegalArgumentException.
     */
    public static TaskInfoState fromValue(String v) {
        for (TaskInfoState c : TaskInfoState.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
