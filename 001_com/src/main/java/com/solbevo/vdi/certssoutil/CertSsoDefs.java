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
        PodSimulatorOn,
        CertificateOff,
        GssApiOff,
        PodSimulatorOff,
        JwtOff;

        /**
         * @return the authentication method in words, e.g. "SAML" for SamlOn and SamlOff
         */
        public String getDesc() {
            switch (this) {
                case UserPasswordOn:
                    return "user name and password";
                case SamlOn:
                case SamlOff:
                    return "SAML";
                case JwtOn:
                case JwtOff:
                    return "JWT";
                case GssApiOn:
                case GssApiOff:
                    return "GSSAPI";
                case UnauthenticatedAccessOn:
                case UnauthenticatedAccessOff:
                    return "unauthenticated access";
                case CertificateOn:
                case CertificateOff:
                    return "certificate";
                case PodSimulatorOn:
                case PodSimulatorOff:
                    return "pod simulator";
                default:
                    return "unknown source";
            }
        }
    }

    private CertSsoDefs() {
    }
}
