/*
 * Keeps one active and at most one relevant pending certificate per identity in a key vault store,
 * telling them apart by friendly name. freshenCertificates reads both, chooses from the active
 * certificate's remaining time whether to create, promote or do nothing, purges invalid
 * certificates and returns the thumbprints. create, certificates and remove wrap every vault call
 * and turn its failures into CertificateManagerException. All public state-changing and reading
 * methods are synchronized on the instance, so a freshen and a direct create or activate never
 * interleave.
 */
package com.solbevo.vdi.ssl;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Certificate manager keeping the certificates of an identity in a store of the key vault: the
 * active certificate under one friendly name and the pending one under another. A pending
 * certificate is made when the active one is within the advance rollover days of its expiry, so
 * its thumbprint can be published, and it becomes the active one half way through that period.
 */
public class CommonCertificateManager implements CertificateManager {

    private static final Logger log = Logger.getLogger(CommonCertificateManager.class);

    protected KeyVault vaultInstance = new NativeKeyVault();
    protected final String certificateFriendlyName;
    protected final String keyStoreName;
    /**
     * Read once at construction and again at the start of each freshen;
     * getAdjustedCertValidityPeriod uses whatever value was read last, also for direct calls to
     * createPendingCertificate.
     */
    protected int advanceDays = SslUtils.getManagedCertificateAdvanceRollOver();

    private final Thumbprint.Algorithm thumbprintAlgorithm;
    private final String pendingCertFriendlyName;
    private int keySize;
    private int validityPeriod;
    /**
     * Days by default, matching the constructor's validityDays; setCertValidityPeriod may change
     * the unit.
     */
    private TimeUnit validityUnits = TimeUnit.DAYS;

    /**
     * @param thumbprintAlgorithm     algorithm of the thumbprints returned
     * @param keyStoreName            key vault store holding the certificates
     * @param keySize                 RSA key length of new certificates, in bits
     * @param validityDays            validity of new certificates, in days
     * @param certificateFriendlyName friendly name of the active certificate
     * @param pendingCertFriendlyName friendly name of the pending certificate
     */
    public CommonCertificateManager(Thumbprint.Algorithm thumbprintAlgorithm, String keyStoreName, int keySize,
            int validityDays, String certificateFriendlyName, String pendingCertFriendlyName) {
        this.thumbprintAlgorithm = thumbprintAlgorithm;
        this.keyStoreName = keyStoreName;
        this.keySize = keySize;
        this.validityPeriod = validityDays;
        this.certificateFriendlyName = certificateFriendlyName;
        this.pendingCertFriendlyName = pendingCertFriendlyName;
    }

    @Override
    public synchronized List freshenCertificates(String identity) throws CertificateManagerException {
        advanceDays = SslUtils.getManagedCertificateAdvanceRollOver();
        // With managed certificates switched off nothing is created, promoted or purged; existing
        // thumbprints are still returned.
        if (!SslUtils.isNoManagedCertificate()) {
            X509Certificate active = latest(certificates(certificateFriendlyName, identity));
            X509Certificate pending = latest(certificates(pendingCertFriendlyName, identity));
            // Example with 30 advance days: an active certificate with 40 days left needs nothing;
            // with 20 days left and no pending one a pending certificate is made (20 < 30); once a
            // pending one exists and under 15 days remain it is activated (14 < 15).
            long rollover = TimeUnit.DAYS.toMillis(advanceDays);
            long now = System.currentTimeMillis();
            // A missing active certificate is replaced by promoting the pending one if there is
            // one, rather than creating a new certificate.
            if (active == null) {
                if (pending == null) {
                    log.info("Creating certificate {} for {}", certificateFriendlyName, identity);
                    create(identity, certificateFriendlyName);
                } else {
                    activatePendingCertificate(identity);
                }
            } else {
                long remaining = active.getNotAfter().getTime() - now;
                // remaining is negative once the active certificate has expired, so an expired one
                // without a pending certificate gets a pending one now and is replaced on the next
                // call.
                if (pending != null && remaining < rollover / 2) {
                    log.info("Certificate {} of {} expires {}, activating the pending certificate",
                            certificateFriendlyName, identity, active.getNotAfter());
                    activatePendingCertificate(identity);
                } else if (pending == null && remaining < rollover) {
                    log.info("Certificate {} of {} expires {}, creating a pending certificate",
                            certificateFriendlyName, identity, active.getNotAfter());
                    createPendingCertificate(identity);
                }
            }
            // Purging failures are only logged so the thumbprints are still returned.
            try {
                vaultInstance.purgeInvalidCertificates(certificateFriendlyName, keyStoreName);
            } catch (KeyVaultException e) {
                log.warn("Failed to purge invalid certificates {}: {}", certificateFriendlyName, e.getMessage());
            }
        }
        // Returns the active thumbprint first, then the pending one, each only if present.
        return getCertificateThumbprints(identity, false);
    }

    @Override
    public synchronized void createPendingCertificate(String identity) throws CertificateManagerException {
        // Existing pending certificates are removed first so only the new one carries the pending
        // name; if a removal fails, no certificate is created.
        remove(certificates(pendingCertFriendlyName, identity));
        create(identity, pendingCertFriendlyName);
    }

    @Override
    public synchronized void activatePendingCertificate(String identity) throws CertificateManagerException {
        // Of several pending certificates, the one expiring last is promoted.
        X509Certificate pending = latest(certificates(pendingCertFriendlyName, identity));
        if (pending == null) {
            throw new CertificateManagerException("No pending certificate " + pendingCertFriendlyName + " for "
                    + identity);
        }
        // The old active certificates are listed before the rename; listed afterwards, the
        // promoted certificate would carry the active name too and be removed with them.
        List<X509Certificate> old = certificates(certificateFriendlyName, identity);
        try {
            vaultInstance.setFriendlyName(pending, keyStoreName, certificateFriendlyName);
        } catch (KeyVaultException e) {
            throw new CertificateManagerException("Unable to activate the pending certificate of " + identity + ": "
                    + e.getMessage(), e);
        }
        // Removal happens only after the rename succeeded, so a failed rename leaves the old
        // active certificate in place.
        remove(old);
    }

    @Override
    public synchronized List getCertificateThumbprints(String identity, boolean activeOnly)
            throws CertificateManagerException {
        // Only the latest certificate under each name contributes, so at most two thumbprints come
        // back.
        List<Thumbprint> thumbprints = new ArrayList<>();
        try {
            X509Certificate active = latest(certificates(certificateFriendlyName, identity));
            if (active != null) {
                thumbprints.add(SslUtils.generateThumbprint(active, thumbprintAlgorithm));
            }
            if (!activeOnly) {
                X509Certificate pending = latest(certificates(pendingCertFriendlyName, identity));
                if (pending != null) {
                    thumbprints.add(SslUtils.generateThumbprint(pending, thumbprintAlgorithm));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateManagerException("Unable to read the certificates of " + identity + ": "
                    + e.getMessage(), e);
        }
        return thumbprints;
    }

    @Override
    public synchronized void deleteCertificates(String identity) throws CertificateManagerException {
        remove(certificates(certificateFriendlyName, identity));
        remove(certificates(pendingCertFriendlyName, identity));
    }

    @Override
    public synchronized void purgeCertificates(String identity) throws CertificateManagerException {
        List<X509Certificate> made = new ArrayList<>();
        for (String name : new String[] {certificateFriendlyName, pendingCertFriendlyName}) {
            for (X509Certificate cert : certificates(name, identity)) {
                // Certificates are chosen only by being self-signed, under either name.
                if (isSelfSigned(cert)) {
                    made.add(cert);
                }
            }
        }
        remove(made);
    }

    @Override
    public synchronized int getKeySize() {
        return keySize;
    }

    @Override
    public synchronized void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    @Override
    public synchronized int getCertValidityPeriod() {
        return validityPeriod;
    }

    @Override
    public synchronized TimeUnit getCertificateValidityPeriodUnits() {
        return validityUnits;
    }

    @Override
    public synchronized void setCertValidityPeriod(int period, TimeUnit units) {
        this.validityPeriod = period;
        this.validityUnits = units;
    }

    /**
     * @return the lifetime in days given to new certificates: the validity period lengthened by
     *         the advance rollover days, so a certificate stays in use for the whole period
     */
    public synchronized int getAdjustedCertValidityPeriod() {
        // Example: 365 days with 30 advance days gives 395; a 12-hour period rounds down to 0
        // days, is raised to 1, and gives 31.
        return (int) Math.max(1, validityUnits.toDays(validityPeriod)) + advanceDays;
    }

    public String getSslCertificateContainerName() {
        return keyStoreName;
    }

    public String getSslCertificateFriendlyName() {
        return certificateFriendlyName;
    }

    private void create(String identity, String friendlyName) throws CertificateManagerException {
        try {
            // New certificates get the current key size and the adjusted validity period.
            vaultInstance.addSelfSignedCertificate(identity, SslUtils.getCertificateSignatureAlgorithm(), keySize,
                    getAdjustedCertValidityPeriod(), friendlyName, keyStoreName, false);
        } catch (KeyVaultException e) {
            throw new CertificateManagerException("Unable to create certificate " + friendlyName + " for " + identity
                    + ": " + e.getMessage(), e);
        }
    }

    private List<X509Certificate> certificates(String friendlyName, String identity)
            throws CertificateManagerException {
        List<X509Certificate> result = new ArrayList<>();
        try {
            // A null identity lists every certificate under the friendly name in the store,
            // without filtering by identity.
            Certificate[] certs = identity == null
                    ? vaultInstance.getEndEntityCertificates(friendlyName, keyStoreName)
                    : vaultInstance.getEndEntityCertificates(friendlyName, keyStoreName, identity, null);
            // A null result from the vault is treated as no certificates.
            if (certs != null) {
                for (Certificate cert : certs) {
                    result.add((X509Certificate) cert);
                }
            }
        } catch (KeyVaultException e) {
            throw new CertificateManagerException("Unable to read certificates " + friendlyName + ": "
                    + e.getMessage(), e);
        }
        return result;
    }

    private void remove(List<X509Certificate> certs) throws CertificateManagerException {
        // Stops at the first failed removal; certificates removed before it stay removed.
        for (X509Certificate cert : certs) {
            try {
                vaultInstance.removeCertificate(cert, keyStoreName);
            } catch (KeyVaultException e) {
                throw new CertificateManagerException("Unable to remove certificate " + cert.getSubjectX500Principal()
                        + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * @return the certificate expiring last, or null
     */
    private static X509Certificate latest(List<X509Certificate> certs) {
        X509Certificate latest = null;
        for (X509Certificate cert : certs) {
            // Strictly later dates replace the current pick, so among equal expiry dates the first
            // one listed wins; an empty list gives null.
            if (latest == null || cert.getNotAfter().after(latest.getNotAfter())) {
                latest = cert;
            }
        }
        return latest;
    }

    private static boolean isSelfSigned(X509Certificate cert) {
        // The subject and issuer comparison is done first so the signature check only runs for
        // candidates; any verification failure means not self-signed.
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        try {
            cert.verify(cert.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
