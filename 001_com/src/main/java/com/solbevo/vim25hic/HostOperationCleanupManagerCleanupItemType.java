package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostOperationCleanupManagerCleanupItemType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * <simpleType name="HostOperationCleanupManagerCleanupItemType">
 *   <restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     <enumeration value="disk"/>
 *     <enumeration value="file"/>
 *     <enumeration value="dir"/>
 *     <enumeration value="vm"/>
 *   </restriction>
 * </simpleType>
 * </pre>
 * 
 */
@XmlType(name = "HostOperationCleanupManagerCleanupItemType")
@XmlEnum
public enum HostOperationCleanupManagerCleanupItemType {

    /**
     * Each annotation literal must match the string passed to the constructor. JAXB binds through
     * the annotation while fromValue compares the constructor string.
     */
    @XmlEnumValue("disk")
    DISK("disk"),
    @XmlEnumValue("file")
    FILE("file"),
    @XmlEnumValue("dir")
    DIR("dir"),
    @XmlEnumValue("vm")
    VM("vm");
    private final String value;

    HostOperationCleanupManagerCleanupItemType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the exact lowercase literal, so fromValue("vm") gives VM while fromValue("VM")
     * fails.
     */
    public static HostOperationCleanupManagerCleanupItemType fromValue(String v) {
        for (HostOperationCleanupManagerCleanupItemType c: HostOperationCleanupManagerCleanupItemType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached for any unlisted text and for null, since equals(null) is false. The exception
        // carries the input as its message.
        throw new IllegalArgumentException(v);
    }

}
