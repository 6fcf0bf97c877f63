package com.solbevo.vdi.ssl;

import com.solbevo.vdi.orchestratorj.keyvault.CertificateValidationResults;

import java.security.cert.CertificateException;
import java.util.EnumSet;
import java.util.Set;

/**
 * Raised when a certificate chain fails validation. It tells why: expired, not yet valid, name
 * mismatch, not trusted, revoked, revocation not checkable, or wrong usage (several may hold).
 */
public class InvalidCertificateException extends CertificateException {

    private static final long serialVersionUID = 1L;

    /**
     * The reasons a chain can be invalid.
     */
    enum Reason {
        EXPIRED, NOT_YET_VALID, NAME_MISMATCH, NOT_TRUSTED, REVOKED, CANT_CHECK_REVOKED, INVALID_USAGE
    }

    private final Set<Reason> reasons;
    private final String chainInvalidReasons;

    /**
     * Reasons taken from the result of a key vault validation.
     */
    public InvalidCertificateException(CertificateValidationResults results, String message, Throwable cause) {
        super(message, cause);
        reasons = EnumSet.noneOf(Reason.class);
        if (results != null) {
            add(results.isExpired(), Reason.EXPIRED);
            add(results.isNotYetValid(), Reason.NOT_YET_VALID);
            add(results.isNameMismatch(), Reason.NAME_MISMATCH);
            add(results.isNoTrust(), Reason.NOT_TRUSTED);
            add(results.isRevoked(), Reason.REVOKED);
            add(results.isCantCheckRevoked(), Reason.CANT_CHECK_REVOKED);
            add(results.isWrongUsage(), Reason.INVALID_USAGE);
        }
        chainInvalidReasons = results != null ? results.getChainInvalidReasons() : null;
    }

    /**
     * Reasons found by the Java validation of the chain.
     */
    InvalidCertificateException(Set<Reason> reasons, String chainInvalidReasons, Throwable cause) {
        super("Invalid certificate: " + reasons + (chainInvalidReasons != null ? " (" + chainInvalidReasons + ")" : ""),
                cause);
        this.reasons = EnumSet.noneOf(Reason.class);
        this.reasons.addAll(reasons);
        this.chainInvalidReasons = chainInvalidReasons;
    }

    /**
     * Carries the reasons of the invalid certificate that caused it.
     */
    protected InvalidCertificateException(String message, InvalidCertificateException cause) {
        super(message, cause);
        reasons = EnumSet.noneOf(Reason.class);
        reasons.addAll(cause.reasons);
        chainInvalidReasons = cause.chainInvalidReasons;
    }

    private void add(boolean present, Reason reason) {
        if (present) {
            reasons.add(reason);
        }
    }

    public boolean isExpired() {
        return reasons.contains(Reason.EXPIRED);
    }

    public boolean isNotYetValid() {
        return reasons.contains(Reason.NOT_YET_VALID);
    }

    public boolean isNameMismatch() {
        return reasons.contains(Reason.NAME_MISMATCH);
    }

    public boolean isNotTrusted() {
        return reasons.contains(Reason.NOT_TRUSTED);
    }

    public boolean isRevoked() {
        return reasons.contains(Reason.REVOKED);
    }

    public boolean cantCheckRevoked() {
        return reasons.contains(Reason.CANT_CHECK_REVOKED);
    }

    public boolean isInvalidUsage() {
        return reasons.contains(Reason.INVALID_USAGE);
    }

    /**
     * @return the validator's text on what is wrong with the chain, or null
     */
    public String getChainInvalidReasons() {
        return chainInvalidReasons;
    }
}
