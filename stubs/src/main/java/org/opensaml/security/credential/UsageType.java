/*
 * Stand-in for OpenSAML 4 (not on Maven Central): what a credential is used for.
 */
package org.opensaml.security.credential;

public enum UsageType {
    ENCRYPTION("encryption"), SIGNING("signing"), UNSPECIFIED("unspecified");

    private final String value;

    UsageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
