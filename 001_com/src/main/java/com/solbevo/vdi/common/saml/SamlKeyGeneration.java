package com.solbevo.vdi.common.saml;

import com.solbevo.vdi.logger.Logger;

/**
 *
 * The class runs in a separate thread and regenerates the SAML signing keys on a best effort basis.
 */
public class SamlKeyGeneration {
    private static final Logger logger = Logger.getLogger(SamlKeyGeneration.class);
    private static final SamlKeyGeneration instance = new SamlKeyGeneration();

    private final Object lock = new Object();
    private volatile boolean running = true;

    private SamlKeyGeneration() {
    }

    /**
     * Runs the check loop on the calling thread and returns only after stop() clears the flag.
     * The flag is set again when the loop ends, so a stop requested before the loop is entered
     * still ends it, and the loop can start again after an earlier stop.
     */
    private void runKeyGenerationLoop() {

        while (running) {
            try {
                try {
                    // We need to periodically check if we need to regenerate the SAML signing keys
                    // if the SAML signing keys does not exist, by default we wait for a minute and try generate SAML keys.
                    long delay = 60000L;
                    synchronized(lock) {
                        // Returns after 60 s or on notify. A notify sent while no thread is
                        // waiting is lost, so that check waits for the next timeout.
                        lock.wait(delay);
                    }
                    // stop() clears the flag before notifying, so a stopped loop exits without
                    // generating keys.
                    if (running) {
                        generateKeysIfEnabled();
                    }
                }
                catch (InterruptedException ie) {
                    // An interrupt does not end the loop; only stop() does.
                    if (running) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("thread interrupted", ie);
                        }
                    }
                }
            }
            catch (Throwable t) {
                // Just log this error but keep going
                logger.warn("Caught throwable in SAML key generation thread");
                // The full stack trace goes only to debug level. The warning above carries no
                // detail.
                if (logger.isDebugEnabled()) {
                    logger.debug("Caught throwable in SAML key generation thread", t);
                }
            }
        }
        running = true;
    }

    private void generateKeysIfEnabled() throws Exception {
        if(SamlUtil.isSamlEnabled()){
            SamlIdentity.checkAndGenerateKeys();
        }
    }

    private void stop() {
        running = false;
        wakeUp();
    }

    private void wakeUp() {
        synchronized (lock) {
            // notify wakes one waiter. The lock is private and only the loop waits on it, so one
            // is enough.
            lock.notify();
        }
    }

    public static void samlKeyGenerationStart() {
        instance.runKeyGenerationLoop();
    }

    public static void samlKeyGenerationStop() {
        instance.stop();
        logger.debug("stopping SAML key (re)generation thread");
    }

    public static void samlKeyGenerationRefresh() {
        instance.wakeUp();
    }
}
