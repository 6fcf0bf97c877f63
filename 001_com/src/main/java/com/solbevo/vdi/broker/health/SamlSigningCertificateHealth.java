/*
 * Reports the health of the SAML signing certificate that is currently in use. It fetches every
 * end-entity certificate stored under the name in the key vault and keeps the one whose
 * CertificateId equals the handler's current id. That certificate's attributes are written, or
 * no-certificate attributes if none matches. The about-to-expire flag is computed here from the
 * certificate's validity period and the managed roll-over setting, not taken from
 * CertificateHealth.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.coreadmin.monitor.ClusterCertificateHealthMonitor;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.servercommon.certificate.CertificateHealth;
import com.solbevo.vdi.sharedcredman.CertificateId;
import com.solbevo.vdi.sharedcredman.certhandler.AbstractCertificateHandler;
import com.solbevo.vdi.tracker.TrackerObject.Updater;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

public class SamlSigningCertificateHealth extends AbstractClusterCertificateHealth {
    private static final Logger logger = Logger.getLogger(SamlSigningCertificateHealth.class);

    final static AbstractClusterCertificateHealth.CertTrackerAttributes SAML_SIGNING_TRACKER_ATTRIBUTES = 
            new AbstractClusterCertificateHealth.CertTrackerAttributes(
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_SIGNING_CERT_EXISTS,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_SIGNING_CERT_VALID,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_SIGNING_CERT_START,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_SIGNING_CERT_END,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_SIGNING_CERT_INVALID_REASON,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_SIGNING_CERT_PEM,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SAML_SIGNING_CERT_ABOUT_TO_EXPIRE
            );
    final static AbstractClusterCertificateHealth.CertTrackerAttributes ADMIN_SAML_SIGNING_TRACKER_ATTRIBUTES = 
            new AbstractClusterCertificateHealth.CertTrackerAttributes(
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_SIGNING_CERT_EXISTS,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_SIGNING_CERT_VALID,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_SIGNING_CERT_START,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_SIGNING_CERT_END,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_SIGNING_CERT_INVALID_REASON,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_SIGNING_CERT_PEM,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ADMIN_SAML_SIGNING_CERT_ABOUT_TO_EXPIRE
            );

    private final String certName;
    /**
     * Supplies the current certificate id; the vault can return several certificates under one
     * name, and only the one matching this id is reported.
     */
    private final AbstractCertificateHandler certificateHandler;
    private final AbstractClusterCertificateHealth.CertTrackerAttributes attributes;

    public SamlSigningCertificateHealth(String certName, AbstractCertificateHandler certificateHandler, AbstractClusterCertificateHealth.CertTrackerAttributes attributes) {
        this.certName = certName;
        this.certificateHandler = certificateHandler;
        this.attributes = attributes;
    }

    @Override
    protected final CertificateHealth createCertificateHealth(X509Certificate[] certs) {
        return new CertificateHealth(certs, null, null, 30L, true);
    }

    @Override
    protected final void updateTrackerAttributes(Updater updater) {
        try {
            X509Certificate[] certificates = (X509Certificate[]) keyVault.getEndEntityCertificates(certName, "Solbevo Horizon Certificates", null, null);
            X509Certificate certificate = null;
            // An empty result leaves certificate null, which leads to the no-certificate
            // attributes.
            if (certificates.length > 0) {
                final CertificateId currentCertId = certificateHandler.getCurrentCertId();
                // The first matching certificate wins.
                certificate = Arrays.stream(certificates).filter(
                        c -> new CertificateId(c).equals(currentCertId)).findFirst().orElse(null);
            }

            if (certificate != null) {
                // Health is built from this single certificate, not from a chain.
                writeCertTrackerAttributes(updater, certificate, createCertificateHealth(new X509Certificate[]{certificate}), attributes);
                logger.trace("{} cert health data successfully updated", this.certName);
            } else {
                logger.trace("No {} certificate found", this.certName);
                writeNoCertificateAttributes(updater, attributes);
            }
        } catch (KeyVaultException | NamingException ex) {
            // Unlike the encryption check, a fetch failure writes nothing here, so this call
            // leaves the attribute values untouched.
            logger.debug("Exception while fetching {} certificate", certName, ex);
        }
    }

    @Override
    protected final void writeCertTrackerAttributes(Updater tu, X509Certificate x509Certificate, CertificateHealth certificateHealth, CertTrackerAttributes trackerAttributes) {
        super.writeCertTrackerAttributes(tu, x509Certificate, certificateHealth, trackerAttributes);
        // Uses the local validity-based rule rather than CertificateHealth's own flag.
        tu.setInteger(trackerAttributes.getAboutToExpireAttribute().toString(), isCertAboutToExpire(x509Certificate) ? 1 : 0);
    }

    private static boolean isCertAboutToExpire(X509Certificate cert) {
        // toDays truncates, so a certificate counts as managed only with at least two full days of
        // validity; a 47-hour certificate gives 1 and uses the 10-minute rule.
        long validity = cert.getNotAfter().getTime() - cert.getNotBefore().getTime();
        boolean managedCert = TimeUnit.MILLISECONDS.toDays(validity) > 1;

        final int managedCertificateAdvanceRollOver = SslUtils.getManagedCertificateAdvanceRollOver();
        if (managedCert) {
            // One day is added to the roll-over setting, so a roll-over of 7 gives an 8-day window
            // and a 365-day certificate expiring in 5 days is flagged.
            long thresholdCheck = TimeUnit.DAYS.toMillis(managedCertificateAdvanceRollOver + 1);
            final long timeToExpiry = cert.getNotAfter().getTime() - System.currentTimeMillis();
            return timeToExpiry < thresholdCheck;
        } else {
            // Short-lived certificates are flagged within 10 minutes of expiry, and
            // already-expired ones give a negative difference and are also flagged.
            return (cert.getNotAfter().getTime() - System.currentTimeMillis()) < TimeUnit.MINUTES.toMillis(10);
        }
    }
}
