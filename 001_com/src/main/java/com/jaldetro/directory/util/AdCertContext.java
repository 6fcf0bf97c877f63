package com.jaldetro.directory.util;

import com.jaldetro.directory.config.GlobalPropertyCache;
import com.jaldetro.directory.constants.GlobalPropertyConstants;
import com.jaldetro.directory.model.AdCertificatePath;
import com.jaldetro.directory.model.AdHostNameIpPair;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * This class maintains the state during SSL certificate/handshake validation
 * according to configuration properties
 */
public class AdCertContext implements AutoCloseable {
    private Boolean checkRevocation;    // verify revocation status of certificates
    private Boolean checkExpired;       // check certificate expiration
    private Boolean checkTrusted;       // verify the certificate chain up to trust anchor
    private Boolean checkHostname;      // check hostname

    private AdHostNameIpPair hnIpPair;  // discovery hostname/ip or null
    private int port;   // discovery port

    private int discoveryDepth; // track nested contexts, same thread
    private AdCertificatePath adCertPath;   // state during cert validation

    // one context per thread
    private static ThreadLocal<AdCertContext> instance = new ThreadLocal<AdCertContext>() {
        @Override
        protected AdCertContext initialValue() {
            return new AdCertContext();
        }
    };

    /**
     * Returns the cert context of the current thread.
     */
    public static AdCertContext getContext() {
        AdCertContext ctx = instance.get();
        ctx.discoveryDepth++;
        return ctx;
    }

    /**
     * Returns the cert context for a discovery operation.
     */
    public static AdCertContext getDiscoveryContext() {
        return getDiscoveryContext(null, 0);
    }

    /**
     * Returns the cert context for a discovery operation.
     */
    public static AdCertContext getDiscoveryContext(AdHostNameIpPair hnIpPair, int port) {
        AdCertContext ctx = instance.get();
        ctx.checkTrusted = false;
        ctx.hnIpPair = hnIpPair;
        ctx.port = port;
        ctx.discoveryDepth++;
        return ctx;
    }

    private AdCertContext() {
        GlobalPropertyCache cache = GlobalPropertyCache.getInstance();

        // Read the LDAPS configuration properties.
        checkRevocation = cache.getValue(
                "ad.ldaps.check.revocation",
                GlobalPropertyConstants.DEFAULT_AD_LDAPS_CHECK_REVOCATION_VALUE);
        checkExpired = cache.getValue(
                "ad.ldaps.check.expired",
                GlobalPropertyConstants.DEFAULT_AD_LDAPS_CHECK_EXPIRED_VALUE);
        checkTrusted = cache.getValue(
                "ad.ldaps.check.trusted",
                GlobalPropertyConstants.DEFAULT_AD_LDAPS_CHECK_TRUSTED_VALUE);
        checkHostname = cache.getValue(
                "ad.ldaps.check.hostname",
                GlobalPropertyConstants.DEFAULT_AD_LDAPS_CHECK_HOSTNAME_VALUE);
        adCertPath = new AdCertificatePath(Collections.emptyList(), null);
    }

    /**
     * If true, verify revocation status of certificates.
     */
    public boolean isCheckRevocation() {
        return checkRevocation;
    }

    /**
     * If true, check the certificate expiration date.
     */
    public boolean isCheckExpired() {
        return checkExpired;
    }

    /**
     * If true, verify the certificate chain up to the trust anchor.
     */
    public boolean isCheckTrusted() {
        return checkTrusted;
    }

    /**
     * If true, check the hostname against the server certificate.
     */
    public boolean isCheckHostname() {
        return checkHostname;
    }

    public AdHostNameIpPair getHostNameIpPair() {
        return hnIpPair;
    }

    public int getPort() {
        return port;
    }

    public void setUntrustedCertPath(List<X509Certificate> chain) {
        adCertPath = new AdCertificatePath(chain, null);
    }

    public void setTrustedCertPath(List<X509Certificate> certPath, X509Certificate trustAnchor) {
        adCertPath = new AdCertificatePath(certPath, trustAnchor);
    }

    public AdCertificatePath getCertPath() {
        return adCertPath;
    }

    @Override
    public void close() {
        // Do not clean up state unless all the nested contexts have completed.
        if (--discoveryDepth <= 0) {
            instance.remove();
        }
    }
}
