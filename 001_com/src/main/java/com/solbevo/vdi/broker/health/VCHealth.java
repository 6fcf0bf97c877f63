/*
 * Checks whether each configured vCenter Server accepts connections on its service port and
 * records the result. A caller thread runs runHealthUpdateLoop, which runs updateHealth about once
 * a minute until stop is called. Each cycle, readVirtualCenters lists the vCenters from LDAP,
 * isReachable tries a TCP connection to each one, and the result is written to the "VCHealth"
 * tracker object named after the vCenter. The stopped flag and the lock are static, so every
 * caller shares one loop state.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Health of the vCenter Servers the pod uses: once a minute each vCenter configured under
 * OU=VirtualCenter,OU=Properties (pae-VCURL) is checked for a connection to its service port, and
 * the result is kept in the "VCHealth" tracker by vCenter name (STATE OK or ERROR, URL and the
 * time of the check).
 */
public final class VCHealth {

    private static final Logger logger = Logger.getLogger(VCHealth.class);
    static final String TRACKER_NAME = "VCHealth";
    static final String VC_BASE = "OU=VirtualCenter,OU=Properties";
    static final int INTERVAL_MS = 60000;
    static final int CONNECT_TIMEOUT_MS = 10000;

    private static final Object lock = new Object();
    private static volatile boolean stopped;

    private VCHealth() {
    }

    /**
     * Checks the vCenters until stop is called.
     */
    public static void runHealthUpdateLoop() {
        // Clearing the flag here means only a stop call made after the loop has started ends it.
        stopped = false;
        while (!stopped) {
            try {
                updateHealth();
            } catch (Exception e) {
                logger.error("vCenter health update failed: {}", e.getMessage());
                logger.debug("vCenter health update failed", e);
            }
            // The wait ends early when stop notifies the lock, and an interrupt ends the loop with
            // no further check.
            synchronized (lock) {
                try {
                    lock.wait(INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public static void stop() {
        stopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * An exception from the LDAP read reaches the loop, which logs it and skips this cycle; no
     * tracker object is changed.
     */
    static void updateHealth() throws Exception {
        TrackerInstance tracker = TrackerManager.getInstance().getTrackerInstance(TRACKER_NAME);
        for (Map.Entry<String, String> vc : readVirtualCenters().entrySet()) {
            boolean ok = isReachable(vc.getValue());
            boolean isNew = false;
            TrackerObject obj = tracker.getTrackerObject(vc.getKey());
            // A vCenter seen for the first time gets a new tracker object, which is added to the
            // tracker only after its first values are pushed.
            if (obj == null) {
                obj = new TrackerObject(vc.getKey());
                isNew = true;
            }
            TrackerObject.Updater updater = obj.getUpdater();
            updater.setString("STATE", ok ? "OK" : "ERROR");
            updater.setString("URL", vc.getValue());
            updater.setLong("HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis());
            if (isNew) {
                updater.pushUpdates();
                tracker.addTrackerObject(obj, false);
            } else {
                updater.pushUpdates();
            }
            if (!ok) {
                logger.warn("vCenter {} at {} is not reachable", vc.getKey(), vc.getValue());
            }
        }
    }

    /**
     * @return the vCenters' URLs by name
     */
    static Map<String, String> readVirtualCenters() throws Exception {
        // Keyed by cn in search order; if two entries share a cn, the later URL replaces the
        // earlier one.
        Map<String, String> vcs = new LinkedHashMap<>();
        LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        try {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            sc.setReturningAttributes(new String[] {"cn", "pae-VCURL"});
            NamingEnumeration<SearchResult> res = ctx.search(VC_BASE, "(objectClass=pae-VirtualCenter)", sc);
            while (res.hasMore()) {
                Attributes a = res.next().getAttributes();
                String name = Util.processStringAttr(a, "cn");
                String url = Util.processStringAttr(a, "pae-VCURL");
                // An entry with no name or no URL is skipped, so it never appears in the tracker.
                if (name != null && url != null) {
                    vcs.put(name, url);
                }
            }
        } catch (javax.naming.NameNotFoundException e) {
            logger.debug("No vCenter configured");
        } finally {
            Util.closeContext(ctx, false);
        }
        return vcs;
    }

    static boolean isReachable(String url) {
        try {
            // A value with no scheme is treated as https, so without a port it uses 443; an http
            // URL without a port uses 80.
            URI uri = URI.create(url.contains("://") ? url : "https://" + url);
            int port = uri.getPort() > 0 ? uri.getPort() : ("http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443);
            try (Socket s = new Socket()) {
                // Only the TCP connect is tested. Any failure, such as a malformed URL, a missing
                // host or a timeout after ten seconds, counts as unreachable.
                s.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
