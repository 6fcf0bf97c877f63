package com.solbevo.vdi.linkedmode.security;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.ldap.LdapUtil;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ssl.CertificateManager;
import com.solbevo.vdi.ssl.CertificateManagerException;
import com.solbevo.vdi.ssl.CommonCertificateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * Keeps this pod's linked mode identity certificate, the one its VIPA connections present (see
 * LinkedModeKeystoreManager), and publishes the thumbprints of its certificates, the active one
 * and any pending successor, as the pod's SSL trust anchors (pae-SSLTrustAnchor) in the global
 * directory, where the other pods look them up. certificateGenerationStart runs the check on the
 * caller's thread every hour until certificateGenerationStop; while linked mode is off nothing is
 * made or published.
 */
public final class LinkedModeCertificateGeneration {
    private static final Logger logger = Logger.getLogger(LinkedModeCertificateGeneration.class);

    static final String FRIENDLY_NAME = "vdm.lmv";
    static final String PENDING_FRIENDLY_NAME = "vdm.lmv.pending";
    private static final int VALIDITY_DAYS = 365;
    private static final long CHECK_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1);

    private static final Object lock = new Object();
    private static boolean running = false;
    private static CertificateManager certificateManager;

    private LinkedModeCertificateGeneration() {
    }

    /**
     * Checks the certificate now and then every hour; returns when certificateGenerationStop is
     * called. A second start while one runs returns at once.
     */
    public static void certificateGenerationStart() {
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
        }
        logger.debug("LMV: linked mode certificate (re)generation started");
        try {
            while (isRunning()) {
                try {
                    checkCertificate();
                } catch (Exception e) {
                    logger.warn("LMV: linked mode certificate check failed: " + e.getMessage());
                    logger.debug("LMV: linked mode certificate check failed", e);
                }
                synchronized (lock) {
                    if (running) {
                        lock.wait(CHECK_INTERVAL_MILLIS);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (lock) {
                running = false;
            }
            logger.debug("LMV: linked mode certificate (re)generation stopped");
        }
    }

    /**
     * Ends the loop of certificateGenerationStart, cutting its wait short.
     */
    public static void certificateGenerationStop() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
    }

    private static boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    /**
     * Makes or rolls the certificate over when it nears its end and publishes the thumbprints.
     */
    static void checkCertificate() throws CertificateManagerException, LdapAccessException {
        if (!LinkedModeDataUtil.CommonConfigUtil.isLinkedModeEnabled()) {
            logger.trace("LMV: linked mode is off, no identity certificate needed");
            return;
        }
        final String podId = LinkedModeDataUtil.CommonConfigUtil.getLocalPodId();
        if (podId == null) {
            logger.warn("LMV: the local pod id cannot be read, the identity certificate is not checked");
            return;
        }
        // The identity named in the certificate is the cluster GUID the other pods check.
        final String identity = CommonConfigCache.getInstance().getClusterGUID();
        final List<?> thumbprints = manager().freshenCertificates(identity);
        final BasicAttribute anchors = new BasicAttribute(LinkedModeDataUtil.PodUtil.ATTR_SSL_TRUST_ANCHOR);
        for (Object thumbprint : thumbprints) {
            anchors.add(thumbprint.toString());
        }
        if (anchors.size() == 0) {
            logger.warn("LMV: no identity certificate of pod " + podId + " to publish");
            return;
        }
        new LdapUtil().updateInGlobalLdap(LdapUtil.constructPodPropertiesRDN(podId),
                new ModificationItem[] {new ModificationItem(DirContext.REPLACE_ATTRIBUTE, anchors)});
        logger.debug("LMV: published " + anchors.size() + " trust anchors of pod " + podId);
    }

    private static synchronized CertificateManager manager() {
        if (certificateManager == null) {
            certificateManager = new CommonCertificateManager(SslUtils.getPreferredThumbprintAlgorithm(),
                    new LinkedModeKeystoreManager().getContainerName(), SslUtils.getSelfSignedCertRsaKeyLengthBits(),
                    VALIDITY_DAYS, FRIENDLY_NAME, PENDING_FRIENDLY_NAME);
        }
        return certificateManager;
    }
}
