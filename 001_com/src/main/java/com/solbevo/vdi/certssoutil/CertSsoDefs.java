package com.solbevo.vdi.certssoutil;

/**
 * Definitions of certificate single sign-on.
 */
public final class CertSsoDefs {

    /**
     * How the user authenticated, and so whether a certificate may be issued for single sign-on
     * to the desktop (the "On" sources) or not (the "Off" sources).
     */
    public enum CertSsoAuthSource {
        Unknown,
        UserPasswordOn,
        SamlOn,
        SamlOff,
        JwtOn,
        GssApiOn,
        UnauthenticatedAccessOn,
        UnauthenticatedAccessOff,
        CertificateOn,
        PodSimulatorOn
    }

    private CertSsoDefs() {
    }
}
