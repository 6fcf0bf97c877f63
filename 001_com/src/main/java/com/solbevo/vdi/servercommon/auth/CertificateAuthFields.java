package com.solbevo.vdi.servercommon.auth;

import java.util.Collections;
import java.util.List;

/**
 * The values read from a client certificate for authentication, with the signature that lets the
 * server behind the front end trust them; or, when they could not be read, only an error code
 * (1: no certificate, 2: unreadable certificate, 7: values could not be signed).
 */
public class CertificateAuthFields {

    /** The error, or null when the fields were read. */
    public final Integer errorCode;
    /** The signature over the error code and the fields (see CertificateAuthUtil). */
    public final String signature;
    public final String thumbprint;
    public final String sid;
    /** The mapping templates filled in from the certificate. */
    public final List<String> customStrings;
    public final List<String> legacyUpns;
    public final List<String> legacySubjectDNs;
    public final List<String> legacyIssuerDNs;

    /**
     * Fields that could not be read.
     */
    public CertificateAuthFields(Integer errorCode) {
        this.errorCode = errorCode;
        this.signature = null;
        this.thumbprint = null;
        this.sid = null;
        this.customStrings = Collections.emptyList();
        this.legacyUpns = Collections.emptyList();
        this.legacySubjectDNs = Collections.emptyList();
        this.legacyIssuerDNs = Collections.emptyList();
    }

    /**
     * Fields read from a certificate; they are signed here.
     *
     * @throws com.solbevo.vdi.messagesecurity.MessageSecurityException if they cannot be signed
     */
    public CertificateAuthFields(String thumbprint, String sid, List<String> customStrings, List<String> upns,
            List<String> subjectDns, List<String> issuerDns)
            throws com.solbevo.vdi.messagesecurity.MessageSecurityException {
        this.errorCode = null;
        this.thumbprint = thumbprint;
        this.sid = sid;
        this.customStrings = customStrings;
        this.legacyUpns = upns;
        this.legacySubjectDNs = subjectDns;
        this.legacyIssuerDNs = issuerDns;
        this.signature = CertificateAuthUtil.signSslAttrs(null, thumbprint, sid, customStrings, upns, subjectDns,
                issuerDns);
    }
}
