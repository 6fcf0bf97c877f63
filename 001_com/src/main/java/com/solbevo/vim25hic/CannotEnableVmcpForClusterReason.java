/*
 * Binds the one wire string, APDTimeoutDisabled, to a Java constant and back: value() returns the
 * text and fromValue looks the constant up.
 */
package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CannotEnableVmcpForClusterReason")
@XmlEnum
public enum CannotEnableVmcpForClusterReason {

    @XmlEnumValue("APDTimeoutDisabled")
    APD_TIMEOUT_DISABLED("APDTimeoutDisabled");
    private final String value;

    CannotEnableVmcpForClusterReason(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static CannotEnableVmcpForClusterReason fromValue(String v) {
        for (CannotEnableVmcpForClusterReason c: CannotEnableVmcpForClusterReason.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Matching is exact and case-sensitive; any other string, null included, ends here with
        // IllegalArgumentException.
        throw new IllegalArgumentException(v);
    }

}
