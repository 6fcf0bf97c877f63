/*
 * Renews this broker's message router certificates and keeps the router thumbprints stored in LDAP
 * in step with them. One daemon thread, started by start, runs checkCertificates at once and then
 * about once a day until stop is called. Each check asks FileBasedCertificateManager to renew the
 * certificates for "router/" plus the server name, then rewrites the LDAP thumbprints only if they
 * differ from the current set.
 */
package com.solbevo.vdi.broker.messagesecurity;

import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.swiftmq.FileBasedCertificateManager;
import com.solbevo.vdi.servercommon.messagesecurity.swiftmq.ThumbprintLdapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the certificate of this broker's message router fresh: once a day (and at start) the
 * certificates of "router/&lt;server name&gt;" are renewed when due, and the router thumbprints in
 * LDAP are rewritten when they no longer match, so agents and gateways keep trusting the router.
 */
public final class BrokerCertificateGeneration implements Runnable {

    private static final Logger logger = Logger.getLogger(BrokerCertificateGeneration.class);
    static final long CHECK_INTERVAL_MS = TimeUnit.DAYS.toMillis(1);
    private static BrokerCertificateGeneration instance;

    private final Object lock = new Object();
    /**
     * running controls the loop, and thread identifies the one thread allowed to keep looping.
     */
    private volatile boolean running;
    private volatile Thread thread;

    public static synchronized BrokerCertificateGeneration getInstance() {
        if (instance == null) {
            instance = new BrokerCertificateGeneration();
        }
        return instance;
    }

    private BrokerCertificateGeneration() {
    }

    /**
     * Each real start creates a new thread. A thread left over from an earlier start sees that it
     * is no longer the current one and exits.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        thread = new Thread(this, "BrokerCertificateGeneration");
        running = true;
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (running && thread == Thread.currentThread()) {
            checkCertificates();
            synchronized (lock) {
                // Checking again under the lock means that a stop made while a check was running
                // ends the thread here, instead of leaving it to wait a full day.
                if (!running || thread != Thread.currentThread()) {
                    return;
                }
                try {
                    lock.wait(CHECK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Synchronized so that two checks never update the certificates or LDAP at the same time.
     */
    synchronized void checkCertificates() {
        try {
            String rdn = Util.determineServerRdn();
            if (rdn == null) {
                logger.debug("No server entry yet; router certificate check skipped");
                return;
            }
            String name = Util.nameFromDn(rdn);
            // Each entry is used as a Thumbprint directly or parsed from its string form.
            List current = FileBasedCertificateManager.getInstance().freshenCertificates("router/" + name);
            List<Thumbprint> thumbprints = new ArrayList<>();
            for (Object o : current) {
                thumbprints.add(o instanceof Thumbprint ? (Thumbprint) o : Thumbprint.fromString(o.toString()));
            }
            List<Thumbprint> inLdap = ThumbprintLdapUtil.getRouterThumbprints(name);
            // The sets are compared without regard to order: LDAP [A,B] and certificates [B,A]
            // match, so nothing is written, but [A] against [A,B] is rewritten.
            if (inLdap.size() != thumbprints.size() || !inLdap.containsAll(thumbprints)) {
                logger.debug("Router thumbprints in LDAP {} differ from the certificates {}", inLdap, thumbprints);
                ThumbprintLdapUtil.updateRouterThumbprints(name, thumbprints);
            }
        } catch (Exception e) {
            // A failed check is only logged; the loop still tries again after the next interval.
            logger.error("Router certificate check failed: {}", e.getMessage());
            logger.debug("Router certificate check failed", e);
        }
    }
}
