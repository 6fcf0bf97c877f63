package com.solbevo.vdi.servercommon.certificate;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.CertificateValidationResults;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;

import java.security.cert.X509Certificate;

public class CertificateHealth {
    private static final Logger log = Logger.getLogger(CertificateHealth.class);

    // Holds access to the current key vault, which manages all the low-level certificate validation
    private final KeyVault keyVault = new NativeKeyVault();

    // Certificates start and expire dates
    private long certStarts;
    private long certExpires   = 0;

    // Results from certificate validation
    private CertificateValidationResults results = null;
    private boolean                      certSelfSigned;
    private boolean                      certAssessed;
    private boolean                      certOffloaded;
    private boolean                      certStarted;
    private boolean                      certExpired;
    private boolean                      certAboutToExpire;
    private boolean                      trustSelfSigned;

    /**
     * Creates an empty certificate health object.
     * @param certOffloaded Should the instance show as offloaded. 
     */
    private CertificateHealth(boolean certOffloaded) {
        certStarts = 0;
        certAssessed = false;
        certSelfSigned = false;
        this.certOffloaded = certOffloaded;
        certStarted = true;
        certAboutToExpire = false;
        certExpired = false;
        trustSelfSigned = false;
    }

    /**
     * Creates a certificate health instance for the specified results.
     * @param results The certificate validation results (can be null).
     * @param daysForExpireWarn Days for certificate will be considered about to expire.
     */
    public CertificateHealth(CertificateValidationResults results, long daysForExpireWarn) {
        this(false);
        this.results = results;
        if (results != null) {
            X509Certificate endEntityCert = results.endEntityCertificate();
            checkCertificateStartAndEndDate(endEntityCert, daysForExpireWarn);
            certSelfSigned = results.isSelfSigned();
        }
        certAssessed = (results != null);
    }

    /**
     * Creates a certificate health instance for the specified chain of certificates.
     * @param certificates A list of certificates, with the server certificate first
     * @param subjectName Subject name expected for the certificate
     * @param hostName Hostname or IP address of the server, only used for logging
     * @param daysForExpireWarn Days for certificate will be considered about to expire.
     */
    public CertificateHealth(X509Certificate [] certificates, String subjectName, String hostName, long daysForExpireWarn) {
        this(false);
        initialiseCertificateHealth(certificates, subjectName, hostName, daysForExpireWarn);
    }

    /**
     * Creates a certificate health instance for the specified chain of certificates.
     * @param certificates A list of certificates, with the server certificate first
     * @param subjectName Subject name expected for the certificate
     * @param hostName Hostname or IP address of the server, only used for logging
     * @param daysForExpireWarn Days for certificate will be considered about to expire.
     * @param trustSelfSigned Don't check trust for self signed certificates.
     */
    public CertificateHealth(X509Certificate [] certificates, String subjectName, String hostName, long daysForExpireWarn, boolean trustSelfSigned) {
        this(certificates, subjectName, hostName, daysForExpireWarn);
        this.trustSelfSigned = trustSelfSigned;
    }

    /**
     * Performs most of the analysis for certificate validity
     */
    private void initialiseCertificateHealth(X509Certificate [] certificates, String subjectName, String hostName, long daysForExpireWarn) {
        if (certificates == null || certificates.length == 0) {
            if (log.isDebugEnabled()) {
                log.debug("Certificate chain not provided for server " + hostName);
            }
            return;
        }

        X509Certificate endEntityCert = certificates[0];

        // First we check if the certificates start and expire dates are ok
        checkCertificateStartAndEndDate(endEntityCert, daysForExpireWarn);

        // Check if the certificates is self-signed
        try {
            // Throws an exception if the certificate is not self signed. Note that checking the CA
            // is not sufficient, since all certificate issuers may not have CA set.
            // The certificate verification will be performed later using the key vault.
            if ( endEntityCert.getBasicConstraints() == -1) {
                endEntityCert.verify(endEntityCert.getPublicKey());
                certSelfSigned = true;
            }
        } catch (Exception e) {
        }


        // Now use the crypto vault to do most of the work. We don't care
        // too much from where the certificates come from, they will all do.
        try {
            results = keyVault.validateCertificateChain(certificates, subjectName);
            certAssessed = true;
        } catch (KeyVaultException kve) {
            log.error("Unable to validate certificate for server " + hostName);
            if ( log.isDebugEnabled() ) {
                log.debug( kve );
            }
        }
    }

    public static CertificateHealth getOffloadedInstance() {
        return new CertificateHealth(true);
    }

    /**
     * Has the certificates started. Note that it is possible that while the 
     * certificates is started, it might not be trusted or revoked.
     * @return If the certificates has started
     */
    public boolean hasCertStarted() {
        return certStarted;
    }

    /**
     * Has the certificates expired. Note that it is possible that while the 
     * certificates is valid, it might not be trusted or revoked.
     * @return If the certificates has expired
     */
    public boolean hasCertExpired() {
        return certExpired;
    }

    /**
     * Is the certificates about to expire.
     * @return If the certificates is about to expire
     */
    public boolean isCertAboutToExpire() {
        return certAboutToExpire;
    }

    /**
     * Get the certificate not before time.
     * @return Not before value in millis
     */
    public String getCertStarts() {
        if ( certStarts == 0 ) {
            return "";
        }
        return String.valueOf(certStarts);
    }

    /**
     * Get the certificate not after (expires) time.
     * @return Not after value in millis
     */
    public String getCertExpires() {
        if ( certExpires == 0 ) {
            return "";
        }
        return String.valueOf(certExpires);
    }
    
    /**
     * Get if the certificates is valid. This is the primary attribute to assess Certificate health.
     * If the certificate is self-signed and trust self signed is turned on,
     * the certificate is only considered to be valid if there are no other reasons for it to be invalid
     * @return If the certificates is valid
     */
    public boolean isCertValid() {
        if (certAssessed && trustSelfSigned && isCertSelfSigned()) {
            String invalidReasons = getCertInvalidReason();
            return invalidReasons.isEmpty();
        }
        else {
            return certAssessed && results.isValid();
        }
    }

    /**
     * Returns the validation result from certificate as a string. Can be empty.
     * @return Certificate validation result
     */
    public String getCertValidationResult() {
        if ( certAssessed ) {
            if ( results.getValidationResult() != null ) {
                return results.getValidationResult();
            }
            return "";
        } else if ( certOffloaded ) {
            return "OFFLOADED";
        }
        return "NOT_ASSESSED";
    }

    /**
     * Returns why the certificates was invalid. 
     * Can be empty or a space separated combination of the following: 
     * NAME_MISMATCH,INVALID_USAGE,REVOKED,EXPIRED,NOT_STARTED,NOT_TRUSTED,CANT_CHECK_REVOKED
     * @return Reasons for invalid certificate
     */
    public String getCertInvalidReason() {
        if ( certAssessed ) {
            if ( results.isValid() ) {
                return "";
            }
            StringBuilder returnedReasons = new StringBuilder();
            if ( results.isNameMismatch() ) {
                returnedReasons.append("NAME_MISMATCH");
            }

            if ( results.isWrongUsage() ) {
                if ( returnedReasons.length() > 0 ) {
                    returnedReasons.append(' ');
                }
                returnedReasons.append("INVALID_USAGE");
            }

            if ( results.isRevoked() ) {
                if ( returnedReasons.length() > 0 ) {
                    returnedReasons.append(' ');
                }
                returnedReasons.append("REVOKED");
            }

            if ( results.isExpired() ) {
                if ( returnedReasons.length() > 0 ) {
                    returnedReasons.append(' ');
                }
                returnedReasons.append("EXPIRED");
            }

            if ( results.isNotYetValid() ) {
                if ( returnedReasons.length() > 0 ) {
                    returnedReasons.append(' ');
                }
                returnedReasons.append("NOT_STARTED");
            }

            if ( !trustSelfSigned && results.isNoTrust() ) {
                if ( returnedReasons.length() > 0 ) {
                    returnedReasons.append(' ');
                }
                returnedReasons.append("NOT_TRUSTED");
            }

            if ( results.isCantCheckRevoked() ) {
                if ( returnedReasons.length() > 0 ) {
                    returnedReasons.append(' ');
                }
                returnedReasons.append("CANT_CHECK_REVOKED");
            }

            return returnedReasons.toString();
        } else if ( certOffloaded ) {
            return "OFFLOADED";
        }
        return "NOT_ASSESSED";
    }    

    /**
     * Returns why the chain was invalid, as reported by the validation results. 
     * Empty if the certificate is valid or no reasons are reported.
     * @return Reasons for invalid chain
     */
    public String getChainInvalidReason() {
        if ( certAssessed ) {
            if ( !results.isValid() && results.getChainInvalidReasons() != null ) {
                return results.getChainInvalidReasons();
            }
            return "";
        } else if ( certOffloaded ) {
            return "OFFLOADED";
        }
        return "NOT_ASSESSED";
    }

    // Self signed certificate
    public boolean isCertSelfSigned() {
        return certSelfSigned;
    }    

    /**
     * Are certificates assessed. 
     * @return True of false.
     */
    public boolean isCertAssessed() {
        return certAssessed;
    }

    /**
     * Is certificate offloaded. 
     * @return True or false.
     */
    public boolean isCertOffloaded() {
        return certOffloaded;
    }

    /**
     * Get the certificate validation results. Will return null if 
     * the certificate has not been assessed or if it is offloaded.
     * @return Certificate validation results.
     */
    public CertificateValidationResults getValidationResults() {
        return certAssessed ? results : null;
    }    

    /**
     * Sets values for certificate start and expire dates.
     * @param endEntityCert
     * @param daysForExpireWarn
     */
    private void checkCertificateStartAndEndDate(X509Certificate endEntityCert, long daysForExpireWarn) {
        certStarts = endEntityCert.getNotBefore().getTime();
        certExpires = endEntityCert.getNotAfter().getTime();
        final long currentTime = System.currentTimeMillis();
        certStarted = (currentTime >= certStarts);
        certExpired = (currentTime > certExpires);
        if ( !certExpired ) {
            certAboutToExpire  = ( (certExpires - currentTime) < (daysForExpireWarn * 24 * 60 * 60 * 1000));
        } 
    }
}
