/*
 * Finds the cluster signing certificate among the key vault's end-entity certificates and writes
 * its health into tracker attributes through the inherited helpers. The certificate is the first
 * one whose CertificateId equals the id the signing handler reports as current; when the vault
 * returns none or nothing matches, the "no certificate" attributes are written instead. Key vault
 * and naming failures are logged at debug level and leave the tracker untouched for that run. The
 * write override adds an expiry-status integer on top of what the base class writes.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.coreadmin.monitor.ClusterCertificateHealthMonitor;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.servercommon.certificate.CertificateHealth;
import com.solbevo.vdi.sharedcredman.CertificateHandlerRegistry;
import com.solbevo.vdi.sharedcredman.CertificateId;
import com.solbevo.vdi.sharedcredman.certhandler.ClusterSignCertHandler;
import com.solbevo.vdi.tracker.TrackerObject.Updater;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.naming.NamingException;

public class ClusterSigningCertificateHealth extends AbstractClusterCertificateHealth {

    // ** Constants **
    private static final Logger logger = Logger.getLogger(ClusterSigningCertificateHealth.class);

    /**
     * Looked up once from the registry when the class loads and shared by every instance; it
     * supplies the id of the signing certificate that counts as current.
     */
    private static final ClusterSignCertHandler signCertHandler = CertificateHandlerRegistry.getInstance()
            .getHandler(ClusterSignCertHandler.class);

    /**
     * Binds the seven signing-certificate attribute names to the shared base-class writers, so the
     * same writer code can fill signing-specific keys.
     */
    private static final AbstractClusterCertificateHealth.CertTrackerAttributes trackerAttributes =
            new AbstractClusterCertificateHealth.CertTrackerAttributes(
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SIGNING_CERT_EXISTS,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SIGNING_CERT_VALID,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SIGNING_CERT_START,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SIGNING_CERT_END,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SIGNING_CERT_INVALID_REASON,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SIGNING_CERT_PEM,
                    ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SIGNING_CERT_ABOUT_TO_EXPIRE);

    @Override
    protected final void updateTrackerAttributes(Updater updater) {
        try {
            // Uses the keyVault field inherited from the base class; the returned array is cast to
            // X509Certificate[], so every entry must be an X509 certificate.
            X509Certificate[] certificateArray = (X509Certificate[]) keyVault.getEndEntityCertificates("vdm.ec",
                    "Solbevo Horizon Certificates", null, null);

            X509Certificate currentCertificate = null;
            // An empty array skips the id lookup and leaves currentCertificate null, which leads
            // to the "no certificate" branch below.
            if (certificateArray.length > 0) {
                CertificateId currentCertificateId = signCertHandler.getCurrentCertId();
                // Each certificate is wrapped in a CertificateId and compared with the current id;
                // if several match, the first in array order is used.
                currentCertificate = Arrays.stream(certificateArray)
                        .filter(cert -> new CertificateId(cert).equals(currentCertificateId))
                        .findFirst()
                        .orElse(null);
            }

            if (currentCertificate != null) {
                // Health is computed from the matched certificate alone, wrapped as a one-element
                // chain.
                CertificateHealth certificateHealth = createCertificateHealth(new X509Certificate[]{currentCertificate});
                writeCertTrackerAttributes(updater, currentCertificate, certificateHealth, trackerAttributes);
                logger.trace("Cluster signing cert health data successfully updated");
            } else {
                logger.debug("No cluster signing certificate found");
                writeNoCertificateAttributes(updater, trackerAttributes);
            }
        } catch (KeyVaultException | NamingException e) {
            // Swallowed here, so no attribute is written on failure; values from an earlier
            // successful run are not cleared by this method.
            logger.debug("Exception while fetching cluster signing certificate", e);
        }
    }

    @Override
    protected final void writeCertTrackerAttributes(Updater updater,
                                                    X509Certificate certificate,
                                                    CertificateHealth certificateHealth,
                                                    AbstractClusterCertificateHealth.CertTrackerAttributes trackerAttributes) {
        // The base attributes are written first, and the expiry status is then added to the same
        // updater.
        super.writeCertTrackerAttributes(updater, certificate, certificateHealth, trackerAttributes);
        // Stores the integer from getCertExpiryStatus under the attribute that getAttribute
        // returns on the given attribute set.
        updater.setInteger(trackerAttributes.getAttribute().toString(), getCertExpiryStatus(certificateHealth));
    }
}
