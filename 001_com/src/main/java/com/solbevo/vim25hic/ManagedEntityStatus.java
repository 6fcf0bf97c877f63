/*
 * Lists the four entity status values, and each constant holds the lowercase text used in XML;
 * value() and fromValue convert between constant and text.
 */
package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ManagedEntityStatus")
@XmlEnum
public enum ManagedEntityStatus {

    @XmlEnumValue("gray")
    GRAY("gray"),
    @XmlEnumValue("green")
    GREEN("green"),
    @XmlEnumValue("yellow")
    YELLOW("yellow"),
    @XmlEnumValue("red")
    RED("red");

    private final String value;

    ManagedEntityStatus(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive linear scan: fromValue("red") returns RED, while "Red" or null match nothing
     * and throw IllegalArgumentException.
     */
    public static ManagedEntityStatus fromValue(String v) {
        for (ManagedEntityStatus c : ManagedEntityStatus.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
