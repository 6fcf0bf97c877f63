package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.coreadmin.monitor.ClusterCertificateHealthMonitor;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.solbevo.vdi.servercommon.certificate.CertificateHealth;
import com.solbevo.vdi.tracker.TrackerObject;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Base for monitors that write a certificate's state into tracker attributes named by
 * CertTrackerAttributes.
 */
public abstract class AbstractClusterCertificateHealth {
    protected static final NativeKeyVault keyVault = new NativeKeyVault();
    private static final Logger logger = Logger.getLogger(AbstractClusterCertificateHealth.class);

    protected void writeCertTrackerAttributes(
            TrackerObject.Updater updater,
            X509Certificate serverCert,
            CertificateHealth health,
            CertTrackerAttributes attr) { //NOSONAR

        // indicate that a certificate exists.
        updater.setInteger(attr.existsAttribute().toString(), 1);
        // mark the certificate as invalid if the validate fails.
        updater.setInteger(attr.validAttribute().toString(), health.isCertValid() ? 1 : 0);
        // write the validity period of the certificate
        updater.setString(attr.startsAttribute().toString(), Util.calendarToString(Util.dateToCalendar(serverCert.getNotBefore()), null));
        // Both validity dates go through calendarToString with a null second argument.
        updater.setString(attr.expiresAttribute().toString(), Util.calendarToString(Util.dateToCalendar(serverCert.getNotAfter()), null));
        // write reason of certificate invalidity.
        updater.setString(attr.invalidReasonAttribute().toString(), health.getCertInvalidReason());
        // write cert as a PEM string.
        updater.setString(attr.pemAttribute().toString(), toPemString(serverCert));
    }

    /**
     * Only the exists flag is written. The other certificate attributes keep whatever values they
     * had.
     */
    protected static void writeNoCertificateAttributes(TrackerObject.Updater updater, CertTrackerAttributes attr) { //NOSONAR
        // indicate that a certificate does not exist.
        updater.setInteger(attr.existsAttribute().toString(), 0);
    }

    /** Writes the certificate attributes of the implementing monitor to the updater. */
    protected abstract void updateTrackerAttributes(TrackerObject.Updater updater);

    /**
     * Reports 1 only when there is no managed certificate and the certificate is about to expire,
     * so a managed certificate always reports 0.
     */
    protected int getCertExpiryStatus(CertificateHealth certHealth) {
        if (SslUtils.isNoManagedCertificate() && certHealth.isCertAboutToExpire()) {
            return 1;
        } else{
            return 0;
        }
    }

    protected CertificateHealth createCertificateHealth(X509Certificate[] certificateChain) {
        // Every subclass uses the same arguments, with this machine's NetBIOS name.
        return new CertificateHealth(certificateChain, null, WinAuthUtils.getNetBIOSComputerName(), 30L, true);
    }
    /**
     * Returns null when encoding fails, and that null is written as the PEM attribute. The Base64
     * body is a single unwrapped line, e.g. 1000 DER bytes become 1336 characters.
     */
    private static String toPemString(X509Certificate cert) {
        final byte[] encodedBytes;

        try {
            encodedBytes = cert.getEncoded();
        } catch (CertificateEncodingException ex) {
            logger.warn("Failed to encode certificate {}: {}", new Object[]{cert.getSubjectX500Principal(), ex.getMessage()});
            return null;
        }

        String base64encodedString = Base64.getEncoder().encodeToString(encodedBytes);

        final String pemValue = String.format(
                "-----BEGIN CERTIFICATE-----\n%s\n-----END CERTIFICATE-----",
                base64encodedString.trim());

        return pemValue;
    }

    /**
     * The tracker attributes one certificate is written to: whether it exists, whether it is
     * valid, its validity period, why it is invalid, its PEM text and whether it is about to expire.
     */
    public record CertTrackerAttributes(
            ClusterCertificateHealthMonitor.TrackerAttributes existsAttribute,
            ClusterCertificateHealthMonitor.TrackerAttributes validAttribute,
            ClusterCertificateHealthMonitor.TrackerAttributes startsAttribute,
            ClusterCertificateHealthMonitor.TrackerAttributes expiresAttribute,
            ClusterCertificateHealthMonitor.TrackerAttributes invalidReasonAttribute,
            ClusterCertificateHealthMonitor.TrackerAttributes pemAttribute,
            ClusterCertificateHealthMonitor.TrackerAttributes aboutToExpireAttribute) {

        public ClusterCertificateHealthMonitor.TrackerAttributes getAboutToExpireAttribute() {
            return aboutToExpireAttribute;
        }

        /** The attribute that holds the about-to-expire status. */
        public ClusterCertificateHealthMonitor.TrackerAttributes getAttribute() {
            return aboutToExpireAttribute;
        }

        /** Same as getAttribute. */
        public ClusterCertificateHealthMonitor.TrackerAttributes getAttributeName() {
            return aboutToExpireAttribute;
        }
    }
}
