package com.solbevo.horizon.sg.xpe.lib.model;

import java.util.Locale;

/**
 * The Prism Central REST API generation a connection talks: V3 (nutanix/v3), V4 (the v4.0
 * namespaces) or V42 (v4.2 namespaces where Prism offers them).
 */
public enum NutanixApiVersion {
    V3,
    V4,
    V42;

    public static boolean isV3(NutanixApiVersion version) {
        return V3 == version;
    }

    public static boolean isV42(NutanixApiVersion version) {
        return V42 == version;
    }

    /**
     * Ignores case, surrounding blanks and dots, so "v4.2" and " V42 " both give V42. Unknown text
     * throws IllegalArgumentException.
     */
    public static NutanixApiVersion fromString(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Nutanix API version is null");
        }
        String normalized = version.trim().replace(".", "").toUpperCase(Locale.ROOT);
        return NutanixApiVersion.valueOf(normalized);
    }
}
