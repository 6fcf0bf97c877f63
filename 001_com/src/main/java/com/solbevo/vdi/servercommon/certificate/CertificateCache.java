package com.solbevo.vdi.servercommon.certificate;

import com.solbevo.vdi.logger.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The certificates a server presented, with their health, one cache per server name. A
 * certificate is kept under its SHA-1 thumbprint, so storing the same certificate again only
 * refreshes its health.
 */
public class CertificateCache {
    private static final Logger logger = Logger.getLogger(CertificateCache.class);
    private static final Map<String, CertificateCache> caches = new ConcurrentHashMap<String, CertificateCache>();

    private final String serverName;
    private final Map<String, CertificateHealth> healthByThumbprint = new HashMap<String, CertificateHealth>();

    private CertificateCache(String serverName) {
        this.serverName = serverName;
    }

    /**
     * @return the cache of that server (names compare ignoring case), created on first use
     */
    public static CertificateCache getInstance(String serverName) {
        return caches.computeIfAbsent(serverName.toUpperCase(), CertificateCache::new);
    }

    /**
     * Stores the certificate with its current health.
     *
     * @throws CertificateException when the certificate cannot be encoded to take its thumbprint
     */
    public synchronized void putCertificate(X509Certificate certificate, CertificateHealth health) throws CertificateException {
        String thumbprint;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b));
            }
            thumbprint = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e.getMessage(), e);
        }
        healthByThumbprint.put(thumbprint, health);
        logger.trace("Cached certificate {} of {}", thumbprint, serverName);
    }
}
