/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a SAML version, e.g. "2.0".
 */
package org.opensaml.saml.common;

public final class SAMLVersion {

    /**
     * The library also defines SAML versions 1.0 and 1.1; this stub defines only 2.0.
     */
    public static final SAMLVersion VERSION_20 = new SAMLVersion(2, 0);

    private final int major;
    private final int minor;

    private SAMLVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public static SAMLVersion valueOf(String version) {
        String[] p = version.trim().split("\\.");
        return new SAMLVersion(Integer.parseInt(p[0]), p.length > 1 ? Integer.parseInt(p[1]) : 0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SAMLVersion v && v.major == major && v.minor == minor;
    }

    @Override
    public int hashCode() {
        return major * 31 + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
