package com.solbevo.vdi.servercommon.commonobjects;

public class AjpRequestAttributes {
    
    private AjpRequestAttributes() {
    }
    
    /**
     * ATTRIBUTES PROVIDED BY HORIZON IN THE HTTP REQUEST
     */
    // Timestamp when the request arrived.
    public static final String AJP_ATTR_ARR_TIME = "com.solbevo.vdi.arrival_time";

    // Request id
    public static final String AJP_ATTR_REQUEST_ID = "com.solbevo.vdi.request_id";

    // End point authentication result. This is the result we get when AC validates
    // the certificate provided by a client and tries to find a match for specified
    // parameters
    public static final String AJP_ATTR_ERROR = "com.solbevo.vdi.cert.int.error";
    // Certificate thumbprint
    public static final String AJP_ATTR_THUMBPRINT = "com.solbevo.vdi.cert.thumbprint";
    // Security identifier
    public static final String AJP_ATTR_SID = "com.solbevo.vdi.cert.sid";
    // Alternate security identifier
    public static final String AJP_ATTR_ALTSECID = "com.solbevo.cert.list.altsecid";
    // User principal name
    public static final String AJP_ATTR_UPN = "com.solbevo.vdi.cert.list.upn";
    // Subject distinguished name
    public static final String AJP_ATTR_SUBJECT_DN = "com.solbevo.vdi.cert.list.subject.dn";
    // Issuer distinguished name
    public static final String AJP_ATTR_ISSUER_DN = "com.solbevo.vdi.cert.list.issuer.dn";
    // If the certificate was signed. 0: valid; 1: missing or not needed; 2: can't
    // parse; 3: revoked; 4: can't check revoked; 5: username hint did not match;
    // 6: invalid; 7: can't sign; 8: bad signature
    public static final String AJP_ATTR_SIGNATURE = "com.solbevo.vdi.cert.signature";
    // Client cipher-suite
    public static final String AJP_ATTR_CIPHERSUITE = "jakarta.servlet.request.cipher_suite";
    // Cipher-suite key size
    public static final String AJP_ATTR_KEYSIZE = "jakarta.servlet.request.key_size";
    // SSL session-id for maintaining ssl sessions
    public static final String AJP_ATTR_SESSION_ID = "jakarta.servlet.request.ssl_session_id";
    // Client certificate
    public static final String AJP_ATTR_CLIENT_CERT = "jakarta.servlet.request.X509Certificate";
    // SSL protocol
    public static final String AJP_ATTR_PROTOCOL = "org.apache.tomcat.util.net.secure_protocol_version";

    // Below are the certificate status results
    // Valid certificate
    public static final int CERTIFICATE_STATUS_VALID               = 0;
    // Certificate missing or not needed
    public static final int CERTIFICATE_STATUS_MISSING_OR_NOT_NEEDED = 1;
    // Could not parse the certificate
    public static final int CERTIFICATE_STATUS_CANT_PARSE          = 2;
    // Certificate has been revoked
    public static final int CERTIFICATE_STATUS_REVOKED             = 3;
    // Cannot check certificate revocation status
    public static final int CERTIFICATE_STATUS_CANT_CHECK_REVOKED  = 4;
    // User name did not match with the certificate
    public static final int CERTIFICATE_STATUS_USERNAMEHINT_MISMATCH = 5;
    // Certificate is invalid
    public static final int CERTIFICATE_STATUS_INVALID             = 6;
    // Certificate could not be signed
    public static final int CERTIFICATE_STATUS_CANT_SIGN           = 7;
    // Client signature is incorrect
    public static final int CERTIFICATE_STATUS_BAD_SIGNATURE       = 8;
}
