package com.solbevo.vdi.linkedmode;

import com.solbevo.vdi.common.taskmanager.TaskControllerImpl;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sharedkeypairman.SharedKeyPairException;

import java.sql.Timestamp;

/**
 * Singleton manager for CPA key pair rotation. Single-flight execution via synchronized doRotation:
 * a rotation request is skipped while another rotation thread is in progress.
 */
public class CPAKeyPairRotationManager {
    private static final Logger logger = Logger.getLogger(CPAKeyPairRotationManager.class);

    /*
     * Stores the instance of the CPAKeyPairRotationManager
     */
    private static final CPAKeyPairRotationManager instance = new CPAKeyPairRotationManager();

    /*
     * Stores the rotationThread to rotate CPA key pair.
     */
    private static Thread rotationThread;

    /*
     * Stores the CPA key pair expiry time.
     */
    private Timestamp cpaKeyPairExpiryTime;

    /*
     * Stores the CPA key pair update time.
     */
    private Timestamp cpaKeyPairUpdateTime;

    /*
     * Stores the number of old CPA key pairs to retain
     */
    private Integer retainLatestKey;

    /*
     * Tracks last check time; checks run at most once every 24 hours
     */
    private long lastCheckTimeMillis;

    private CPAKeyPairRotationManager(){
        // ensuring singleton instance
    }

    /**
     * Get the instance of the CPAKeyPairRotationManager
     * 
     * @return instance of the CPAKeyPairRotationManager
     */
    public static CPAKeyPairRotationManager getInstance(){
        return instance;
    }

    /**
     * Get the CPA key pair update time
     * 
     * @return cpaKeyPairUpdateTime
     */
    public Timestamp getCpaKeyPairUpdateTime() {
        return cpaKeyPairUpdateTime;
    }

    /**
     * Set the CPA key pair update time
     * 
     * @param cpaKeyPairUpdateTime
     */
    public void setCpaKeyPairUpdateTime(Timestamp cpaKeyPairUpdateTime) {
        this.cpaKeyPairUpdateTime = cpaKeyPairUpdateTime;
    }

    /**
     * Get the CPA key pair expiry time
     * 
     * @return cpaKeyPairExpiryTime
     */
    public Timestamp getCpaKeyPairExpiryTime() {
        return cpaKeyPairExpiryTime;
    }

    /**
     * Set the CPA key pair expiry time
     * 
     * @param cpaKeyPairExpiryTime
     */
    public void setCpaKeyPairExpiryTime(Timestamp cpaKeyPairExpiryTime) {
        this.cpaKeyPairExpiryTime = cpaKeyPairExpiryTime;
    }

    /**
     * Get the number of old CPA key pairs to retain
     * 
     * @return retainLatestKey the number of old CPA key pairs to retain
     */
    public Integer getRetainLatestKey() {
        return retainLatestKey;
    }

    /**
     * Set the number of old CPA key pairs to retain
     * 
     * @param retainLatestKey the number of old CPA key pairs to retain
     */
    public void setRetainLatestKeyPair(Integer retainLatestKey) {
        this.retainLatestKey = retainLatestKey;
    }

    /**
     * Performs an immediate expiry check.
     */
    public void startCPAKeyPairRotationThread(){
        checkForAutomaticRotation();
    }

    /**
     * Checks, at most once per day, whether the CPA key pair expires within a day and,
     * on the cluster controller, starts a rotation. Updates lastCheckTimeMillis.
     */
    public void checkForAutomaticRotation(){
        long oneDayMillis = 24 * 60 * 60 * 1000L;
        // A zero lastCheckTimeMillis means no check has run yet, so the first call always checks.
        // Later checks run at least 86,400,000 ms (24 * 60 * 60 * 1000) apart on the elapsed-time
        // clock.
        if (lastCheckTimeMillis == 0L || TimeUtil.getElapsedTimeMillis() - lastCheckTimeMillis >= oneDayMillis) {
            if (cpaKeyPairExpiryTime != null && isExpiryWithinOneDay()) {
                if (TaskControllerImpl.getInstance().isNodeClusterController()) {
                    // retainLatestKey is unboxed here, so it must be set before an expiry within a
                    // day is seen. Unboxing a null Integer throws NullPointerException.
                    doRotation(retainLatestKey);
                }
            } else {
                logger.debug("Waiting for CPA key pair expiry");
            }
            // Set whether or not a rotation started. A node that is not the cluster controller, or
            // one with no expiry time, still waits a full day before checking again.
            lastCheckTimeMillis = TimeUtil.getElapsedTimeMillis();
        }
    }

    /**
     * Performs an on-demand rotation on the cluster controller.
     * Reverts the rekey param first, then rotates.
     */
    public void onDemandRotation(int rekeyParam) {
        // Nodes that are not the cluster controller do nothing here, and the rekey param is not
        // reverted on them.
        if (TaskControllerImpl.getInstance().isNodeClusterController()) {
            // The rekey param is removed before rotation, even if doRotation then skips because
            // another rotation is running.
            CPAKeyPairUtils.revertRekeyParam(rekeyParam);
            doRotation(rekeyParam);
        }
    }

    /**
     * Performs a synchronized CPA key pair rotation on a new thread
     * 
     * @param retainLatestKey the number of old CPA key pairs to retain
     */
    public synchronized void doRotation(int retainLatestKey){
        // If there is a rotation thread already in progress, return
        if (rotationThread != null && (rotationThread.getState() == Thread.State.NEW || rotationThread.isAlive())) {
            // A thread in NEW counts as running as well, because isAlive() is false until start()
            // has run.
            logger.info("Skipping CPA key pair rotation request as another rotation is already running");
            return;
        }
        logger.debug("Starting CPA Key Pair Rotation Thread");
        // Create a new rotation thread
        rotationThread = new Thread("CPAKeyPairRotationThread") {
            @Override
            public void run() {
                logger.debug("Starting CPA Key Pair rotation");
                try {
                    // Rotate the CPA key pair
                    CPAKeyPairUtils.rotateCPAKeyPair(retainLatestKey);
                } catch (SharedKeyPairException rotationException) {
                    // Only SharedKeyPairException is caught. Any other exception ends the thread,
                    // but the finally block still clears the reference.
                    logger.error("Failed to rotate CPA key pair: {}", rotationException);
                } finally {
                    // Clear the rotation thread reference
                    synchronized (CPAKeyPairRotationManager.this) {
                        // Only the thread still registered clears the field. If a stop and a later
                        // doRotation replaced it, the newer reference is left alone.
                        if (rotationThread == Thread.currentThread()) {
                            rotationThread = null;
                            logger.debug("CPA key pair rotation completed and thread reference cleared");
                        }
                    }
                }
            }
        };
        // Start the rotation thread
        try {
            // start() runs while this monitor is held, so the new thread's finally block cannot
            // clear the field until doRotation returns.
            rotationThread.start();
        } catch (RuntimeException startException) {
            logger.error("Failed to start CPA key pair rotation thread: {}", startException);
            // Without this, the never-started thread would stay in NEW and every later rotation
            // request would be skipped.
            rotationThread = null;
        }
    }

    /**
     * Stops the CPA key pair rotation thread.
     */
    public void stopCPAKeyPairRotationThread() {
        Thread threadToStop;
        synchronized (this) {
            // The reference is taken and cleared under the monitor, but join runs outside it. The
            // rotation thread's finally block needs the same monitor, so joining while holding it
            // would block both threads.
            threadToStop = rotationThread;
            rotationThread = null;
        }
        if (threadToStop != null) {
            logger.debug("Stopping CPA key pair rotation thread");
            threadToStop.interrupt();
            try {
                threadToStop.join();
            } catch (InterruptedException e) {
                logger.debug("Interrupted while waiting for CPA key pair rotation thread to complete: {}", e);
            }
        }
    }

    /*
     * Checks whether the CPA key pair expires within the next day.
     * 
     * @return true if expiry time is before now plus 1 day
     */
    private boolean isExpiryWithinOneDay(){
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Both values are wall-clock time. For example, an expiry 23 hours from now is before now
        // + 86,400,000 ms and gives true. An expiry already in the past also gives true.
        Timestamp plusOneDay = new Timestamp(now.getTime() + (24 * 60 * 60 * 1000L)); // 1 day in milliseconds
        return cpaKeyPairExpiryTime.before(plusOneDay);
    }
}
