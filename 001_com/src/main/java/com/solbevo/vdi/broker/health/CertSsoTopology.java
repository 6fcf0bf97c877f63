/*
 * Tracks the connectivity of each certificate SSO enrollment server and logs a line whenever a
 * server's reported status changes. A single daemon thread, started by start, asks CertSsoEnv for
 * the status map about every five minutes, and update compares it with the previous map. Calling
 * stop ends the loop and wakes the thread from its wait.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.certssoutil.CertSsoEnv;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the certificate SSO topology of the pod: every five minutes the connector configuration
 * is read again and each enrollment server is probed; changes of an enrollment server's
 * connectivity are logged.
 */
public final class CertSsoTopology implements Runnable {

    private static final Logger logger = Logger.getLogger(CertSsoTopology.class);
    static final long INTERVAL_MS = 300000L;
    private static CertSsoTopology instance;

    private final Object lock = new Object();
    private volatile boolean running = true;
    /**
     * Status map from the previous cycle; only the polling thread reads or replaces it.
     */
    private Map<String, String> last = new HashMap<>();

    private CertSsoTopology() {
    }

    /**
     * A second call while a thread is running does nothing.
     */
    public static synchronized void start() {
        if (instance == null) {
            instance = new CertSsoTopology();
            Thread t = new Thread(instance, "CertSsoTopology");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Notifying under the lock wakes the thread at once, so it sees running false and exits
     * instead of sleeping out the interval.
     */
    public static synchronized void stop() {
        if (instance != null) {
            instance.running = false;
            synchronized (instance.lock) {
                instance.lock.notifyAll();
            }
            instance = null;
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                update(CertSsoEnv.getESConnectivityStatus(true));
            } catch (Exception e) {
                logger.debug("CertSso: topology update failed: {}", e.getMessage());
            }
            synchronized (lock) {
                try {
                    lock.wait(INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    void update(Map<String, String> status) {
        for (Map.Entry<String, String> e : status.entrySet()) {
            String before = last.get(e.getKey());
            // A server missing from the previous map has a null status there, so its first status
            // is always logged.
            if (!e.getValue().equals(before)) {
                logger.info("CertSso: enrollment server {} is {}", e.getKey(), e.getValue());
            }
        }
        last = new HashMap<>(status);
    }
}
