package com.solbevo.vdi.messagesecurity.swiftmq;

/**
 * Holds the component that asks message bus clients to replace their certificates, so code that
 * changes the cluster's security (e.g. on entering enhanced mode) can trigger it.
 */
public final class MQCertificateRefreshManager {

    /**
     * Asks machines to replace their message bus certificates.
     */
    public interface CertificateRefresher {
        /**
         * @param serverDn     the machine to refresh; null for every message client
         * @param serverPoolDn the machine's pool; may be null
         */
        void refreshMachineCertificate(String serverDn, String serverPoolDn);
    }

    private static volatile CertificateRefresher refresher;

    private MQCertificateRefreshManager() {
    }

    public static void registerCertificateRefresher(CertificateRefresher certificateRefresher) {
        refresher = certificateRefresher;
    }

    /**
     * @throws IllegalStateException when none has been registered
     */
    public static CertificateRefresher getRegisteredCertificateRefresher() {
        CertificateRefresher r = refresher;
        if (r == null) {
            throw new IllegalStateException("No message bus certificate refresher registered");
        }
        return r;
    }
}
