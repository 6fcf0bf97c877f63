package com.solbevo.vdi.ssl;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Manages the SSL certificates an identity presents on the message bus: one active certificate,
 * and a pending one that replaces it when the active certificate nears its end. Thumbprints are
 * {@link com.solbevo.vdi.commonutils.Thumbprint} values.
 */
public interface CertificateManager {

    /**
     * Makes sure the identity has a usable certificate: creates one if there is none, creates a
     * pending certificate when the active one is within the rollover period, and activates the
     * pending one once the active certificate is about to expire.
     *
     * @return thumbprints of the active and pending certificates
     */
    List freshenCertificates(String identity) throws CertificateManagerException;

    /**
     * Creates (or replaces) the pending certificate of the identity.
     */
    void createPendingCertificate(String identity) throws CertificateManagerException;

    /**
     * Makes the pending certificate the active one; the old active certificate is removed.
     */
    void activatePendingCertificate(String identity) throws CertificateManagerException;

    /**
     * @param activeOnly true for the active certificate only, false to include the pending one
     * @return thumbprints of the identity's certificates, empty if it has none
     */
    List getCertificateThumbprints(String identity, boolean activeOnly) throws CertificateManagerException;

    /**
     * Removes every certificate of the identity.
     */
    void deleteCertificates(String identity) throws CertificateManagerException;

    /**
     * Removes the certificates this manager made for the identity, for when certificates are no
     * longer managed automatically; certificates installed by an administrator stay.
     */
    void purgeCertificates(String identity) throws CertificateManagerException;

    int getKeySize();

    void setKeySize(int keySize);

    int getCertValidityPeriod();

    TimeUnit getCertificateValidityPeriodUnits();

    void setCertValidityPeriod(int period, TimeUnit units);
}
