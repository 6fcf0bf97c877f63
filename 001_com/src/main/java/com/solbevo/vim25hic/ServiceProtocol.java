package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Actual protocol to be used while connecting to a service.
 * 
 */
@XmlType(name = "ServiceProtocol")
@XmlEnum
public enum ServiceProtocol {


    /**
     * VIM API protocol
     * 
     */
    @XmlEnumValue("vimApi")
    VIM_API("vimApi"),

    /**
     * VIM Web API protocol
     * 
     */
    @XmlEnumValue("vimWebServices")
    VIM_WEB_SERVICES("vimWebServices"),

    /**
     * VI Image Service protocol
     * 
     */
    @XmlEnumValue("viImageLibrary")
    VI_IMAGE_LIBRARY("viImageLibrary"),
    /**
     * Matched only by the exact string "unknown". fromValue does not fall back to it for
     * unrecognised input.
     */
    @XmlEnumValue("unknown")
    UNKNOWN("unknown");
    /**
     * Holds the wire string, which may differ from the constant name; for example, VIM_API is
     * written as vimApi.
     */
    private final String value;

    ServiceProtocol(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive. Any other string, including null, throws
     * IllegalArgumentException with the input as its message.
     */
    public static ServiceProtocol fromValue(String v) {
        for (ServiceProtocol c: ServiceProtocol.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
