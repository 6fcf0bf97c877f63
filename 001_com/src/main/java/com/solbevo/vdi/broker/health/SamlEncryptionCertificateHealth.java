/*
 * Reports the health of a SAML encryption certificate kept in the key vault into tracker
 * attributes, using the AbstractClusterCertificateHealth base. Two attribute sets name the regular
 * and the admin certificate's keys, and each instance pairs a vault certificate name with one of
 * them. updateTrackerAttributes fetches the chain, builds a CertificateHealth from it and writes
 * the attributes plus an integer about-to-expire flag. A failed vault lookup writes no-certificate
 * attributes instead.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.coreadmin.monitor.ClusterCertificateHealthMonitor;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.servercommon.certificate.CertificateHealth;
import com.solbevo.vdi.tracker.TrackerObject.Updater;

import java.security.cert.X509Certificate;

public class SamlEncryptionCertificateHealth extends AbstractClusterCertificateHealth {
    private static final Logger logger = Logger.getLogger(SamlEncryptionCertificateHealth.class);

    final static AbstractClusterCertificateHealth.CertTrackerAttributes SAML_ENCRYPTION_TRACKER_ATTRIBUTES = 
            new AbstractClusterCertificateHealth.CertTrackerAttributes(
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_ENCRYPTION_CERT_EXISTS,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_ENCRYPTION_CERT_VALID,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_ENCRYPTION_CERT_START,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_ENCRYPTION_CERT_END,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_ENCRYPTION_CERT_INVALID_REASON,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_ENCRYPTION_CERT_PEM,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_ENCRYPTION_CERT_ABOUT_TO_EXPIRE
            );
    /**
     * Same order of attributes as the regular set, but with the admin keys.
     */
    final static AbstractClusterCertificateHealth.CertTrackerAttributes ADMIN_SAML_ENCRYPTION_TRACKER_ATTRIBUTES = 
            new AbstractClusterCertificateHealth.CertTrackerAttributes(
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_ENCRYPTION_CERT_EXISTS,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_ENCRYPTION_CERT_VALID,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_ENCRYPTION_CERT_START,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_ENCRYPTION_CERT_END,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_ENCRYPTION_CERT_INVALID_REASON,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_ENCRYPTION_CERT_PEM,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_ENCRYPTION_CERT_ABOUT_TO_EXPIRE
            );

    private final String certName;
    private final AbstractClusterCertificateHealth.CertTrackerAttributes attributes;

    public SamlEncryptionCertificateHealth(String certName, AbstractClusterCertificateHealth.CertTrackerAttributes attributes) {
        this.certName = certName;
        this.attributes = attributes;
    }

    @Override
    protected final CertificateHealth createCertificateHealth(X509Certificate[] certs) {
        return new CertificateHealth(certs, null, null, 30L, true);
    }

    @Override
    protected final void updateTrackerAttributes(Updater updater) {
        try {
            // The whole chain goes to CertificateHealth, but only the first entry is written as
            // the certificate.
            X509Certificate[] certs = (X509Certificate[]) keyVault.getCertificateChain(certName, "Solbevo Horizon Certificates",
                    KeyVault.ChainSelectionMode.LatestExpiry);
            CertificateHealth health = createCertificateHealth(certs);

            writeCertTrackerAttributes(updater, certs[0], health, attributes);

            logger.trace("{} cert health data successfully updated", this.certName);
        } catch (KeyVaultException kve) {
            // A vault failure is reported as a missing certificate, so the attributes are
            // overwritten rather than left from an earlier check.
            logger.trace("No {} certificate found", this.certName);
            writeNoCertificateAttributes(updater, attributes);
        }
    }
    
    @Override
    protected final void writeCertTrackerAttributes(Updater tu, X509Certificate x509Certificate, CertificateHealth certificateHealth, CertTrackerAttributes trackerAttributes) {
        super.writeCertTrackerAttributes(tu, x509Certificate, certificateHealth, trackerAttributes);
        // Set after the base call, so this integer is the final value for the about-to-expire key.
        tu.setInteger(trackerAttributes.getAboutToExpireAttribute().toString(), getCertExpiryStatus(certificateHealth));
    }
    @Override
    protected final int getCertExpiryStatus(CertificateHealth health) {
        // 1 when CertificateHealth flags the certificate as about to expire, otherwise 0.
        return health.isCertAboutToExpire() ? 1 : 0;
    }
}
