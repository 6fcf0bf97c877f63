package com.solbevo.vdi.common.saml;

/**
 *
 * Enum for SAML authentication MODE
 * BROKERING is SAML AUTHENTICATION MODE where user authentication is delegated to third-party SAML provider.
 * ADMIN is SAML AUTHENTICATION MODE where only administrator authentication is delegated to third-party SAML provider
 * 
 */
public enum SamlMode {

    /**
     * Relative ACS path for brokering. It starts with a slash.
     */
    BROKERING("/SAML/sso"),
    ADMIN(""); // SAML admin authentication mode, no ACS path
    
    private final String acsPath;

    SamlMode(String acsPath) {
        this.acsPath = acsPath;
    }

    public String getAcsPath() {
        return acsPath;
    }
}
