/*
 * Reports the health of the cluster encryption certificate to the tracker. It reads the "vdm.enc"
 * chain from the inherited key vault using the LatestExpiry selection mode and builds a
 * CertificateHealth from it. The first certificate of the chain is then written under the
 * encryption attribute names. Any KeyVaultException is treated as "no certificate" and writes the
 * no-certificate attributes instead. The write step is extended to add an integer expiry status
 * after the base attributes.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.coreadmin.monitor.ClusterCertificateHealthMonitor.TrackerAttributes;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault.ChainSelectionMode;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.servercommon.certificate.CertificateHealth;
import com.solbevo.vdi.tracker.TrackerObject.Updater;

import java.security.cert.X509Certificate;

public class ClusterEncryptionCertificateHealth
        extends AbstractClusterCertificateHealth {

    private static final Logger logger = Logger
            .getLogger(ClusterEncryptionCertificateHealth.class);

    /**
     * Bundle of tracker attribute names for the encryption certificate, passed to every write so
     * that values land under the encryption keys.
     */
    private static final CertTrackerAttributes encryptionAttributes =
            new CertTrackerAttributes(
                    TrackerAttributes.ATTR_ENCRYPTION_CERT_EXISTS,
                    TrackerAttributes.ATTR_ENCRYPTION_CERT_VALID,
                    TrackerAttributes.ATTR_ENCRYPTION_CERT_START,
                    TrackerAttributes.ATTR_ENCRYPTION_CERT_END,
                    TrackerAttributes.ATTR_ENCRYPTION_CERT_INVALID_REASON,
                    TrackerAttributes.ATTR_ENCRYPTION_CERT_PEM,
                    TrackerAttributes.ATTR_ENCRYPTION_CERT_ABOUT_TO_EXPIRE);

    @Override
    protected final void updateTrackerAttributes(Updater updater) {
        try {
            X509Certificate[] chainRef = (X509Certificate[]) keyVault.getCertificateChain(
                    "vdm.enc", "Solbevo Horizon Certificates",
                    ChainSelectionMode.LatestExpiry);
            CertificateHealth certificateHealth = createCertificateHealth(chainRef);
            // Element 0 of the chain is the certificate whose data is reported.
            writeCertTrackerAttributes(updater, chainRef[0], certificateHealth,
                    encryptionAttributes);
            logger.trace(
                    "Cluster encryption cert health data successfully updated");
        } catch (KeyVaultException e) {
            // Any vault failure, not only a missing entry, is reported as no certificate.
            logger.debug("No cluster encryption certificate found");
            writeNoCertificateAttributes(updater, encryptionAttributes);
        }
    }

    @Override
    protected final void writeCertTrackerAttributes(Updater updater,
                                                    X509Certificate x509Certificate,
                                                    CertificateHealth certificateHealth,
                                                    CertTrackerAttributes certTrackerAttributes) {
        super.writeCertTrackerAttributes(updater, x509Certificate, certificateHealth, certTrackerAttributes);
        // Runs after the base attributes are written, storing the expiry status under the name the
        // attribute bundle returns from getAttributeName.
        updater.setInteger(certTrackerAttributes.getAttributeName().toString(), getCertExpiryStatus(certificateHealth));

    }
}
