/*
 * Collects string constants for directory paths, pae- attribute names and name-value keys; the
 * private constructor keeps the class from being instantiated.
 */
package com.solbevo.vdi.sharedcredman;

public final class CertLdapConstants {

    /**
     * Casing differs between these paths, which LDAP DN matching ignores for attribute types and
     * usual directory string values but plain String.equals does not.
     */
    public static final String LDAP_COMMON_DN       = "cn=common,ou=global,ou=properties";
    public static final String RDN_SERVER_PROPERTIES = "ou=server,ou=properties";
    public static final String OU_CERTIFICATES  = "OU=Certificates,OU=Global,OU=Properties";

    /**
     * Keys with the NVP_ prefix are name strings, not attribute names.
     */
    public static final String NVP_CERT_ID	    = "certId";
    public static final String NVP_CERT_ISSUER  = "certIssuer";
    public static final String NVP_PENDING_CERT_ID 	 = "pendingCertID";
    public static final String NVP_PENDING_CERT_ISSUER = "pendingCertIssuer";
    public static final String NVP_REKEY = "rekey";
    public static final String NVP_SAN_IX = "sanIndex";
    public static final String NVP_CERT_LIFETIME = "certLifetime";

    /**
     * ATTR_ constants hold attribute names, each with the pae- prefix; DATA and PARAMS pairs name
     * two separate attributes, one for each part.
     */
    public static final String ATTR_CLUSTER_GUID        = "pae-GUID";

    public static final String ATTR_NVP                 = "pae-NameValuePair";

    public static final String ATTR_NO_MANAGED_CERTIFICATE  = "pae-NoManagedCertificate";
    public static final String ATTR_CREDENTIALS             = "pae-ClusterCredentials";
    public static final String ATTR_CREDPARAMS              = "pae-ClusterCredParams";
    public static final String ATTR_ENCRYPTION_DATA         = "pae-ClusterEncryptionData";
    public static final String ATTR_ENCRYPTION_PARAMS       = "pae-ClusterEncryptionParams";

    public static final String ATTR_SAML_SIGNING_DATA        = "pae-SamlSigningCert";
    public static final String ATTR_SAML_SIGNING_PARAMS      = "pae-SamlSigningCertParams";
    public static final String ATTR_SAML_ENC_DATA       = "pae-SamlEncryptionCert";
    public static final String ATTR_SAML_ENC_PARAMS     = "pae-SamlEncryptionCertParams";
    public static final String ATTR_CERT_DATA           = "pae-CertificateData";
    // Same value as ATTR_NVP
    public static final String ATTR_CERT_PARAMS         = "pae-NameValuePair";

    public static final String ATTR_SERVER_CERT_PARAMS          = "pae-CertificateParams";


    private CertLdapConstants() {
    }
}
