/*
 * Keeps a single background worker that reports this host's enrollment-server connectivity to the
 * "certificatessohealth" tracker about once a minute. Start and stop are serialized on threadLock
 * and act on the one shared instance. Each cycle reads the status map, turns it into a name/value
 * list and pushes it to the tracker object named after the NetBIOS computer name, retrying up to
 * ten times with growing sleeps. When the object did not exist yet, it is published once after a
 * successful update. The worker then waits on waitLock, which stop notifies so shutdown does not
 * wait out the minute.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.certssoutil.CertSsoEnv;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.TrackerException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.TrackerObject.NVP;
import com.solbevo.vdi.tracker.TrackerObject.Updater;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CertSsoHealth implements Runnable {

    /**
     * The one instance that the static start and stop methods drive; the private constructor keeps
     * it the only one.
     */
    private static final CertSsoHealth instance = new CertSsoHealth();

    private static Logger logger = Logger.getLogger(CertSsoHealth.class);

    private static final TrackerManager trackerManager = TrackerManager.getInstance();
    private static final TrackerInstance trackerInstance = trackerManager
            .getTrackerInstance("certificatessohealth");

    /**
     * Volatile so that the worker sees a stop request made by another thread; it is checked at the
     * top of each cycle and again just before waiting.
     */
    private volatile boolean stopRequested = false;
    /**
     * Monitor for the 60-second pause. Stop sets the flag before notifying, and the worker checks
     * the flag inside the same lock, so a stop is never missed between the check and the wait.
     */
    private final Object waitLock = new Object();
    private final Object threadLock = new Object();
    private Thread workerThread = null;

    /**
     * Status map from the previous cycle, touched only by the worker thread and used only to
     * choose debug or trace logging.
     */
    private Map lastEsConnectivityStatus = null;


    private CertSsoHealth() {
    }

    public static void startHealthThread() {
        if (logger.isDebugEnabled()) {
            logger.debug("CertSso: Initializing thread for Tracker: certificatessohealth");
        }

        synchronized (instance.threadLock) {

            // A second start while a worker reference is held does nothing; the flag is cleared so
            // that a worker started after an earlier stop keeps running.
            if (instance.workerThread == null) {
                instance.stopRequested = false;
                instance.workerThread = new Thread(instance);
                instance.workerThread.start();
            }
        }
    }

    public static void stopHealthThread() {
        if (logger.isDebugEnabled()) {
            logger.debug("CertSso: Stopping thread for Tracker: certificatessohealth");
        }

        synchronized (instance.threadLock) {

            // Stop without a running worker is a no-op.
            if (instance.workerThread != null) {
                instance.stopRequested = true;
                synchronized (instance.waitLock) {
                    instance.waitLock.notify();
                }
                boolean interrupted = false;
                while (instance.workerThread.isAlive()) {
                    try {
                        // Join runs while threadLock is held, so a concurrent start blocks until the
                        // old worker has ended. An interrupt does not end the wait; it is restored
                        // once the old worker has ended.
                        instance.workerThread.join();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }

                // Cleared only after the old worker has ended, so the next start always creates a
                // fresh thread.
                instance.workerThread = null;
            }
        }
    }

    /**
     * Worker thread that reads ES connectivity info every 60 seconds and updates tracker.
     */
    @Override
    public void run() {
        while (!stopRequested) {
            boolean do_publish = false;

            // The object name is looked up again on every cycle rather than cached.
            String trackerObjectName = WinAuthUtils.getNetBIOSComputerName();
            Map esConnectivityStatus = CertSsoEnv.getESConnectivityStatus(true);

            // Fetch TrackerObject for our agent
            TrackerObject trackerObject = trackerInstance.getTrackerObject(trackerObjectName);
            // When the tracker has no object for this host, a local one is built and marked for
            // publishing after its first successful update.
            if (trackerObject == null) {
                do_publish = true;
                trackerObject = new TrackerObject(trackerObjectName);
                if (logger.isDebugEnabled()) {
                    logger.debug("CertSso: [Tracker: certificatessohealth" +
                            ", TrackerObject: " + trackerObjectName + "] Status: Will create TrackerObject" +
                            " for EsConnectivity");
                }
            }

            boolean logIfDebugMode = true;
            // Debug logging applies on the first cycle or when the map differs by equals from the
            // last one; an unchanged status drops to trace.
            if (lastEsConnectivityStatus == null || !esConnectivityStatus.equals(lastEsConnectivityStatus)) {
                // Log at debug level when the status changed
                logIfDebugMode = true;
            } else {
                logIfDebugMode = false;
            }

            lastEsConnectivityStatus = esConnectivityStatus;

            List<NVP> esConnectivityStatusList = new LinkedList<NVP>();
            // The list order follows the key iteration order of the returned map.
            for (Iterator i = esConnectivityStatus.keySet().iterator(); i.hasNext(); ) {
                String esHost = (String)i.next();
                String esConnStatus = (String)esConnectivityStatus.get(esHost);

                esConnectivityStatusList.add(new NVP(esHost, esConnStatus));
            }

            // Max of 10 tries
            TrackerException lastException = null;
            // Each try takes a fresh updater. Success or a permanent failure breaks out at once.
            // Any other failure sleeps count*10 ms, including after the tenth try, so the worst
            // case is 10+20+...+100 = 550 ms.
            for (int count = 1; count <= 10; ++count) {
                Updater updater = trackerObject.getUpdater();

                long now = TimeUtil.getElapsedTimeMillis();
                updater.setString("name", trackerObjectName);
                updater.setNVPList("enrollserverconnection", esConnectivityStatusList);
                updater.setLong("lastupdatetimems", now);

                try {
                    trackerObject.pushUpdates(updater);
                    lastException = null;


                    // With Java precedence this reads (logIfDebugMode && debug) || trace, so the
                    // message is built only when it will be logged at one of the two levels.
                    if (logIfDebugMode && logger.isDebugEnabled() || logger.isTraceEnabled()) {
                        String msg = "CertSso: [Tracker: certificatessohealth" +
                                ", TrackerObject: " + trackerObjectName +"] Status: TrackerObject update" +
                                ", Values: [enrollserverconnection:" + esConnectivityStatusList +
                                ",lastupdatetimems:" + now + "]";
                        if (logIfDebugMode) {
                            logger.debug(msg);
                        } else if (logger.isTraceEnabled()) {
                            logger.trace(msg);
                        }
                    }

                    break;
                } catch (TrackerException e) {

                    if (logger.isTraceEnabled()) {
                        logger.trace("CertSso: [Tracker: certificatessohealth" +
                                ", TrackerObject: " + trackerObjectName + "] Status: TrackerObject update failed" +
                                ", Reason: " + e.getMessage() +
                                ", TryCount: " + count);
                    }

                    lastException = e;

                    // Only non-permanent failures are retried
                    if (e.isPermanent()) {
                        break;
                    }
                }

                // Sleep before the next try, backing off by 10ms per attempt
                sleepBackoff(count);
            }

            // Non-null only when the last try failed. Publishing follows only a successful update,
            // so a new object that could not be updated is not published this cycle.
            if (lastException != null) {
                // Failed to update the tracker object
                logger.error("CertSso: [Tracker: certificatessohealth" +
                        ", TrackerObject: " + trackerObjectName + "] Status: TrackerObject update failed" +
                        ", Error: " + lastException.getMessage());
            } else if (do_publish) {
                // Tracker object required one-time publishing
                publishTrackerObject(trackerObject, trackerObjectName);
            }

            // An interrupt simply ends the wait early; the loop then rechecks stopRequested.
            try {
                synchronized (waitLock) {
                    if (!stopRequested) {
                        waitLock.wait(60 * 1000);
                    }
                }
            } catch (InterruptedException ie) {
            }
        }
    }

    /*
     * Publish the trackerObject
     */
    private void publishTrackerObject(TrackerObject trackerObject, String trackerObjectName) {
        AddException lastException = null;

        // Uses the same retry rule as the update loop: at most ten tries, stopping early on
        // success or on a permanent AddException.
        for (int count = 1; count <= 10; ++count) {
            try {
                // do not overwrite
                trackerInstance.addTrackerObject(trackerObject, false);

                // No exception, so publishing succeeded 
                lastException = null;

                break;
            } catch (AddException e) {
                lastException = e;

                // Only non-permanent failures are retried
                if (e.isPermanent()) {
                    break;
                }
            }

            // Sleep before the next try, backing off by 10ms per attempt
            sleepBackoff(count);
        }

        // Set only when the final attempt failed, either after ten transient failures or after one
        // permanent failure.
        if (lastException != null) {
            logger.error("CertSso: [Tracker: certificatessohealth" +
                    ", TrackerObject: " + trackerObjectName + "] Status: Failed to publish TrackerObject" +
                    ", Error: " + lastException.getMessage());
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("CertSso: [Tracker: certificatessohealth" +
                        ", TrackerObject: " + trackerObjectName + "] Status: Published TrackerObject");
            }
        }
    }

    /*
     * Back off by 10ms * $attemptNumber.
     */
    private static void sleepBackoff(int attemptNumber) {
        // For example, attempt 3 sleeps 30 ms. Any exception, including an interrupt, is ignored
        // and the caller continues.
        try {
            Thread.sleep(attemptNumber * 10);
        }
        catch (Exception e) {
            // ignore
        }
    }

}
