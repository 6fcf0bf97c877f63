/*
 * Maps each server and client TLS setting, cryptography option and JMS security setting to the
 * LDAP attribute that stores it. Each constant carries that attribute name in ldapField, so code
 * reading configuration can look up the attribute from the constant. Constants are grouped by
 * purpose, and the grouping comments mark which side of a connection each applies to.
 */
package com.solbevo.vdi.servercommon.commonobjects;

public enum SecurityConfigurations {
    /*
     * Server protocol values
     */
    SERVER_PREFERRED_PROTOCOL ("pae-ServerSSLPreferredProtocol"),
    SERVER_CIPHER_SUITES ("pae-ServerSSLCipherSuites"),
    SERVER_SECURE_PROTOCOLS ("pae-ServerSSLSecureProtocols"),
    // Flag indicating if client's cipher preferences override server's
    SERVER_HONOR_CLIENT_ORDER ("pae-ServerSSLHonorClientOrder"),

    /*
     * Client protocol values
     */
    CLIENT_CIPHER_SUITES ("pae-ClientSSLCipherSuites"),
    /**
     * The client side has only cipher suites and protocols; it has no preferred protocol or
     * honor-order entry like the server group.
     */
    CLIENT_SECURE_PROTOCOLS ("pae-ClientSSLSecureProtocols"),

    /*
     * Cryptography
     */
    CERTIFICATE_SIGNATURE_ALGORITHM ("pae-SSLCertificateSignatureAlgorithm"),
    THUMBPRINT_ALGORITHMS ("pae-SSLThumbprintAlgorithms"),
    PREFERRED_THUMBPRINT_ALGORITHM ("pae-SSLPreferredThumbprintAlgorithm"),
    CLIENT_SIGNATURE_SCHEMES ("pae-SSLClientSignatureSchemes"), 
    SERVER_SIGNATURE_SCHMES ("pae-SSLServerSignatureSchemes"),
    NAMED_GROUPS ("pae-SSLNamedGroups"),
    MANAGED_CERTIFICATE_ADVANCE_ROLLOVER ("pae-managedCertificateAdvanceRollOver"),
    NO_MANAGED_CERTIFICATE ("pae-NoManagedCertificate"),
    MINIMUM_RSA_KEY_LENGTH ("pae-MinimumRSAKeyLength"),
    SELF_SIGNED_CERT_RSA_KEY_LENGTH ("pae-CertGenerationDefaults"),

    /*
     * JMS Security
     */
    MSG_SEC_MODE ("pae-MsgSecMode"),
    MSG_SEC_LEVEL ("pae-MsgSecLevel"),
    MSG_SEC_OPTIONS ("pae-MSGSecOptions"),
    MSG_SEC_PUBLIC_KEY ("pae-MsgSecPublicKey"),
    MSG_SEC_PRIVATE_KEY ("pae-MsgSecPrivateKey"),
    DISALLOW_ENHANCED_SEC_MODE ("pae-DisallowEnhancedSecurityMode"),
    ALLOW_ANONYMOUS_MESSAGES ("pae-AllowAnonymousMessages");

    /**
     * Unlike JMSConfiguration, this field is not final, so an assignment anywhere changes the
     * attribute name for every user of that constant in the JVM.
     */
    public String ldapField;
    
    SecurityConfigurations(String ldapField) {
        this.ldapField = ldapField;
    }
}
