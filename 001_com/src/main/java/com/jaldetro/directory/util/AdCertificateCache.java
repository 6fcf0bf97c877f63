package com.jaldetro.directory.util;

import com.jaldetro.directory.config.AdCertificateCallback;
import com.jaldetro.directory.model.AdAddress;
import com.jaldetro.directory.model.AdDomainConnectionInfo;
import com.jaldetro.directory.service.AdServiceFactory;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The CA certificates LDAPS connections trust, as the certificate callback supplies them. A
 * refresh that finds a different set hands it to the SSL socket factory.
 */
public class AdCertificateCache {
    private static final Logger logger = LogManager.getLogger();

    private static final AdCertificateCache instance = new AdCertificateCache();

    private Set<X509Certificate> certificates = new HashSet<>();

    public static AdCertificateCache getInstance() {
        return instance;
    }

    /**
     * Returns true when the trusted set changed, in which case the socket factory now uses the new
     * set and connections made under the old one should be re-validated. A set the factory
     * cannot take is logged and reported as unchanged.
     */
    public synchronized boolean refresh(AdDomainConnectionInfo domain, List<AdAddress> addresses) {
        AdCertificateCallback cb = AdServiceFactory.getInstance().getAdService().getAdCertificateCallback();
        List<X509Certificate> current = cb == null ? null : cb.getTrustedCertificates();
        Set<X509Certificate> newSet = current == null ? new HashSet<>() : new HashSet<>(current);
        if (newSet.equals(certificates)) {
            return false;
        }
        logger.info("Trusted CA certificates changed ({} -> {}) while refreshing domain {} with {} addresses",
                certificates.size(), newSet.size(), domain.getSuffix(), addresses == null ? 0 : addresses.size());
        try {
            AdSslSocketFactory.getInstance().setCaCertificates(new ArrayList<>(newSet));
        } catch (Exception e) {
            // The old set stays in use, and the next refresh tries again.
            logger.error("Failed to apply trusted CA certificates: {}", e.getMessage());
            return false;
        }
        certificates = newSet;
        return true;
    }
}
