package com.solbevo.vdi.linkedmode;

import com.solbevo.vdi.common.taskmanager.TaskControllerImpl;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.ldap.LdapUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sharedkeypairman.CPAWrapperKeyPairManager;
import com.solbevo.vdi.sharedkeypairman.SharedKeyPairException;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/*
 * Helper utilities for CPA key pair rotation and publishing.
 */

public class CPAKeyPairUtils {
    private static final Logger logger = Logger.getLogger(CPAKeyPairUtils.class);

    /**
     * Thread to publish wrapping key info to global LDAP.
     */
    private static Thread publishThread;

    /**
     * Thread to initialize CPA Wrapping key pair.
     */
    private static Thread initThread;

    /**
     * Flag to track if publish is in progress.
     */
    private static volatile boolean publishInProgress = false;

    /**
     * Rotates CPA key pair on current node and publishes keys to global ldap.
     *
     * @param retainLatestKeyPair No. of older public keys to be retained
     * @throws SharedKeyPairException if rotation fails
     */
    public static void rotateCPAKeyPair(int retainLatestKeyPair) throws SharedKeyPairException {
        // Rotate local CPA key pair
        CPAWrapperKeyPairManager.cpaWrappingKeyRotate(retainLatestKeyPair);

        // Publish to global LDAP
        boolean clusterControllerOnly = false;
        // After a rotation, publishing happens from whichever node ran it, not only from the
        // cluster controller.
        publishToGlobalLdap(clusterControllerOnly);
    }

    /**
     * Publishes to global ldap.
     *
     * @param clusterControllerOnly if true, publish only when this node is the cluster controller.
     */
    public static void publishToGlobalLdap(boolean clusterControllerOnly) {
        logger.debug("Starting Publish to Global LDAP thread.");
        // Each call replaces publishThread. An earlier publish thread keeps running, and
        // stopPublishToGlobalLdapThread interrupts and joins only the latest one.
        publishThread = new Thread("publishToGlobalLdapThread") {
            @Override
            public void run() {

                // publishInProgress is one static flag shared by every publish thread, so clearing
                // it stops all of them that are still waiting.
                // Wait for CPA key pair Ids sync in pod
                while (publishInProgress && !isLocalPodCSKeyIdSynced()) {
                    logger.trace("Waiting for CPA key pair Ids sync in pod");
                    try {
                        // Polls every 10 seconds with no time limit, until the pod's key IDs are
                        // synced or publishInProgress is cleared.
                        Thread.sleep(10000); // Sleep for 10 seconds
                    } catch (InterruptedException e) {
                        // The loop re-checks publishInProgress, which stopPublishToGlobalLdapThread clears
                    }
                }

                // Publish to global LDAP only if the thread has not been stopped
                if (publishInProgress) {
                    // Determine publication scope based on node role and configuration
                    boolean shouldPublish = !clusterControllerOnly || TaskControllerImpl.getInstance().isNodeClusterController();

                    // Node role is checked only after the wait ends, so a cluster controller
                    // change during the wait is taken into account.
                    if (shouldPublish) {
                        try {
                            CPAWrapperKeyPairManager.cpaWrappingKeyPublish();
                        } catch (SharedKeyPairException e1) {
                            // Error while publishing CPA Wrapper key info to global ldap
                            logger.error("Error while publishing CPA Wrapper key info to global ldap : ", e1);
                        }
                    }
                }
            }
        };
        // Set before the thread starts, so a stop requested right after this is not lost.
        publishInProgress = true;
        publishThread.start();
    }

    /**
     * Checks if local pod CS key IDs are synced.
     *
     * @return true if CS key IDs are synced
     */
    public static boolean isLocalPodCSKeyIdSynced() {
        // Counts as synced only when the scenario value is exactly 5. Any other value keeps the
        // publish thread waiting.
        return (CPAWrapperKeyPairManager.cpaWrappingKeyPairScenario() == 5);
    }

    /**
     * Initializes and publishes wrapper key pair.
     */
    public static void initAndPublishWrapperKeyPair() {
        logger.debug("Starting Initialize CPA Wrapping Key Pair thread.");
        initThread = new Thread("initializeCPAWrappingKeyPairThread") {
            @Override
            public void run() {
                try {
                    CPAWrapperKeyPairManager.cpaWrappingKeyInit();
                } catch (SharedKeyPairException e) {
                    // Error while initializing CPA Wrapper key pair
                    logger.error("Error while initializing CPA Wrapper key pair : ", e);
                }
            }
        };
        // Publishing starts right away without joining the init thread. The only ordering between
        // them is the publish thread's wait on isLocalPodCSKeyIdSynced.
        initThread.start();

        // Publish to global LDAP
        boolean clusterControllerOnly = true;
        // After init, only the cluster controller publishes.
        publishToGlobalLdap(clusterControllerOnly);
    }

    /**
     * Revert rekey param value in local ldap
     *
     * @param rekeyParam Parameter value indicating the number of keys to retain
     */
    public static void revertRekeyParam(int rekeyParam) {
        // REMOVE_ATTRIBUTE with a value removes just that value, for example "rekey=3". Other
        // values of pae-CPARekeyParams are kept.
        BasicAttribute attribute = new BasicAttribute("pae-CPARekeyParams");
        attribute.add("rekey=" + rekeyParam);
        ModificationItem item[] = new ModificationItem[] {
                new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attribute)};

        LdapUtil ldapUtil = new LdapUtil();
        try {
            ldapUtil.updateInLocalLdap("CN=Common,OU=Global,OU=LMV,OU=Properties", item);
        } catch (LdapAccessException e) {
            // The failure is logged and not thrown, so onDemandRotation still goes on to rotate.
            logger.error("Failed to revert rekey param");
            logger.debug("Failed to revert rekey param for Pod", e);
        }
    }

    /**
     * Stops the publishToGlobalLdapThread task if it's running.
     */
    public static void stopPublishToGlobalLdapThread() {
        // Cleared before the interrupt so the woken wait loop sees the stop and exits without
        // publishing.
        publishInProgress = false;
        if (publishThread != null) {
            logger.debug("Stopping publish to global LDAP thread");
            publishThread.interrupt();
            try {
                // join has no timeout. If cpaWrappingKeyPublish is already running, this waits for
                // it to finish.
                publishThread.join();
            } catch (InterruptedException e) {
                //interrupted while waiting for publish thread to complete
            }
            publishThread = null;
        }
    }

    /**
     * Stops the initializeCPAWrappingKeyPairThread task if it's running.
     */
    public static void stopInitializeCPAWrappingKeyPairThread() {
        if (initThread != null) {
            logger.debug("Stopping initialize CPA Wrapping Key Pair Thread");
            initThread.interrupt();
            try {
                // join has no timeout, so the caller waits until the init thread ends.
                initThread.join();
            } catch (InterruptedException e) {
                // interrupted while waiting for init thread to complete
            }
            // Null the reference after join
            initThread = null;
        }
    }
}
