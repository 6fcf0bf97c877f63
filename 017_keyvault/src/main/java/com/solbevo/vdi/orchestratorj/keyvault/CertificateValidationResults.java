package com.solbevo.vdi.orchestratorj.keyvault;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * The outcome of validating a certificate chain against the Windows certificate stores: the
 * overall result text, the reasons and the Windows trust error, information and policy codes of
 * the end-entity certificate and of the chain.
 */
public class CertificateValidationResults {

    /*
     * Windows certificate trust error status bits (CERT_TRUST_*).
     */
    private static final int TRUST_IS_REVOKED = 0x00000004;
    private static final int TRUST_IS_NOT_VALID_FOR_USAGE = 0x00000010;
    private static final int TRUST_IS_UNTRUSTED_ROOT = 0x00000020;
    private static final int TRUST_REVOCATION_STATUS_UNKNOWN = 0x00000040;
    private static final int TRUST_IS_PARTIAL_CHAIN = 0x00010000;

    /*
     * Windows chain policy errors.
     */
    private static final int CERT_E_CN_NO_MATCH = 0x800B010F;
    private static final int CERT_E_WRONG_USAGE = 0x800B0110;
    private static final int CERT_E_UNTRUSTEDROOT = 0x800B0109;
    private static final int CRYPT_E_REVOKED = 0x80092010;
    private static final int CRYPT_E_NO_REVOCATION_CHECK = 0x80092012;
    private static final int CRYPT_E_REVOCATION_OFFLINE = 0x80092013;

    private final X509Certificate[] chain;
    private final String thumbprint;
    private final boolean friendlyNameSpecified;
    private final String result;
    private final String certReasons;
    private final String chainReasons;
    private final int certError;
    private final int certInfo;
    private final int chainError;
    private final int chainInfo;
    private final int chainPolicy;
    private final boolean selfSigned;
    private final String strongCryptoValidationError;

    public CertificateValidationResults(final X509Certificate[] chain, final String thumbprint,
            final boolean friendlyNameSpecified, final String result, final String certReasons,
            final String chainReasons, final int certError, final int certInfo, final int chainError,
            final int chainInfo, final int chainPolicy, final boolean selfSigned) {
        this(chain, thumbprint, friendlyNameSpecified, result, certReasons, chainReasons, certError, certInfo,
                chainError, chainInfo, chainPolicy, selfSigned, null);
    }

    /**
     * @param strongCryptoValidationError why the chain fails the strong cryptography rules (weak
     *                                    signature or key), or null when it passes them
     */
    public CertificateValidationResults(final X509Certificate[] chain, final String thumbprint,
            final boolean friendlyNameSpecified, final String result, final String certReasons,
            final String chainReasons, final int certError, final int certInfo, final int chainError,
            final int chainInfo, final int chainPolicy, final boolean selfSigned,
            final String strongCryptoValidationError) {
        this.strongCryptoValidationError = strongCryptoValidationError;
        this.chain = chain;
        this.thumbprint = thumbprint;
        this.friendlyNameSpecified = friendlyNameSpecified;
        this.result = result;
        this.certReasons = certReasons;
        this.chainReasons = chainReasons;
        this.certError = certError;
        this.certInfo = certInfo;
        this.chainError = chainError;
        this.chainInfo = chainInfo;
        this.chainPolicy = chainPolicy;
        this.selfSigned = selfSigned;
    }

    /**
     * @return the first certificate of the chain, or null when there is none
     */
    public X509Certificate endEntityCertificate() {
        return (chain != null && chain.length > 0) ? chain[0] : null;
    }

    public boolean isSelfSigned() {
        return selfSigned;
    }

    public String getValidationResult() {
        return result;
    }

    public String getEndEntityInvalidReasons() {
        return certReasons;
    }

    public String getChainInvalidReasons() {
        return chainReasons;
    }

    /**
     * @return why the chain fails the strong cryptography rules, or null when it passes them
     */
    public String getStrongCryptoValidationError() {
        return strongCryptoValidationError;
    }

    /**
     * Valid only when neither the certificate, the chain nor the chain policy reported an error.
     */
    public boolean isValid() {
        return certError == 0 && chainError == 0 && chainPolicy == 0;
    }

    public boolean isNameMismatch() {
        return chainPolicy == CERT_E_CN_NO_MATCH;
    }

    public boolean isWrongUsage() {
        return anyError(TRUST_IS_NOT_VALID_FOR_USAGE) || chainPolicy == CERT_E_WRONG_USAGE;
    }

    public boolean isRevoked() {
        return anyError(TRUST_IS_REVOKED) || chainPolicy == CRYPT_E_REVOKED;
    }

    public boolean isNoTrust() {
        return anyError(TRUST_IS_UNTRUSTED_ROOT | TRUST_IS_PARTIAL_CHAIN) || chainPolicy == CERT_E_UNTRUSTEDROOT;
    }

    public boolean isCantCheckRevoked() {
        return anyError(TRUST_REVOCATION_STATUS_UNKNOWN)
                || chainPolicy == CRYPT_E_NO_REVOCATION_CHECK || chainPolicy == CRYPT_E_REVOCATION_OFFLINE;
    }

    /**
     * Judged from the end-entity certificate's dates, since Windows reports both cases with one
     * time-validity error.
     */
    public boolean isExpired() {
        final X509Certificate cert = endEntityCertificate();
        return cert != null && cert.getNotAfter().before(new Date());
    }

    public boolean isNotYetValid() {
        final X509Certificate cert = endEntityCertificate();
        return cert != null && cert.getNotBefore().after(new Date());
    }

    private boolean anyError(final int bits) {
        return ((certError | chainError) & bits) != 0;
    }

    @Override
    public String toString() {
        return "CertificateValidationResults[result=" + result + ", thumbprint=" + thumbprint
                + ", friendlyNameSpecified=" + friendlyNameSpecified + ", certReasons=" + certReasons
                + ", chainReasons=" + chainReasons + ", certError=" + certError + ", certInfo=" + certInfo
                + ", chainError=" + chainError + ", chainInfo=" + chainInfo + ", chainPolicy=" + chainPolicy
                + ", selfSigned=" + selfSigned + "]";
    }
}
