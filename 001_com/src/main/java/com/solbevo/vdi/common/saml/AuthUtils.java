package com.solbevo.vdi.common.saml;

/**
 * Static constants for authentication-related LDAP attribute and property names.
 */
public final class AuthUtils {

    /**
     * Prevents instantiation of this constants holder.
     */
    private AuthUtils() { }

    //  Property to force the auth filter chain to use JwtAuthFilter.
    public static final String USE_JWT_AUTH_FILTER = "USE_JWT_AUTH_FILTER";

    //  pae-* flag for CertSso Trigger
    public static final int CERTSSO_TRIGGER_MODE_DISABLED = 0;
    /**
     * Trigger modes run from 0 to 4 and belong with pae-CertSsoTriggerMode below.
     */
    public static final int CERTSSO_TRIGGER_MODE_ENABLE_IF_NO_PASSWORD = 1;
    public static final int CERTSSO_TRIGGER_MODE_ALWAYS_ENABLE = 2;
    public static final int CERTSSO_TRIGGER_MODE_REQUIRE_IF_NO_PASSWORD = 3;
    public static final int CERTSSO_TRIGGER_MODE_ALWAYS_REQUIRE = 4;
    /**
     * Password modes run from 0 to 2 and belong with pae-CertSsoPasswordMode below.
     */
    public static final int CERTSSO_PASSWORD_MODE_PASSTHRU = 0;


    public static final int CERTSSO_PASSWORD_MODE_REMOVE = 1;

    public static final int CERTSSO_PASSWORD_MODE_ERROR = 2;


    //  Authenticator attribute names

    public static final String ATTR_CN          = "cn";
    /**
     * The standard directory attribute names, used as they are.
     */
    public static final String ATTR_DN          = "distinguishedName";
    public static final String ATTR_DESCRIPTION = "description";

    //  CertSso
    public static final String ATTR_CERTO_SSO_TRIGGER_MODE= "pae-CertSsoTriggerMode";
    public static final String ATTR_CERT_SSO_PASSWORD_MODE= "pae-CertSsoPasswordMode";
}
