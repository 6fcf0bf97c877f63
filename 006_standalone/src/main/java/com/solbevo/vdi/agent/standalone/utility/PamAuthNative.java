package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.agent.standalone.SsoHandler;
import com.solbevo.vdi.logger.Logger;

/**
 * Checks a user's credential against the desktop's PAM stack through the agent's native PAM
 * library. One instance serves one unlock attempt of one desktop; stop() aborts it from another
 * thread. Without the native library every attempt fails cleanly.
 */
public class PamAuthNative {
    private static Logger log = Logger.getLogger(PamAuthNative.class);
    private static final String LIBRARY_NAME = "vdipamauth";
    private static final boolean libraryLoaded = loadLibrary();

    private final long desktopId;
    private volatile boolean running = false;
    private volatile boolean stopped = false;

    public PamAuthNative(long desktopId) {
        this.desktopId = desktopId;
    }

    private static boolean loadLibrary() {
        try {
            System.loadLibrary(LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            log.warn("PAM library " + System.mapLibraryName(LIBRARY_NAME)
                    + " is not available, PAM authentication is disabled: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs the PAM conversation for userName with the credential (a password or a PIN, after the
     * auth type) and waits at most timeoutSec. True only when PAM accepted it; false when the
     * library is absent, the attempt was stopped, timed out or was refused.
     */
    public boolean authenticate(String userName, String credential, SsoHandler.SSOAuthType authType,
            String platform, long timeoutSec) {
        if (!libraryLoaded) {
            log.error(Utils.logFormat(desktopId, "PAM authentication is unavailable, no native library"));
            return false;
        }
        if (userName == null || credential == null || stopped) {
            return false;
        }
        running = true;
        try {
            int rc = nativeAuthenticate(desktopId, userName, credential, authType.ordinal(), platform, timeoutSec);
            if (rc != 0) {
                log.info(Utils.logFormat(desktopId, "PAM authentication of " + userName + " failed, code " + rc));
            }
            return rc == 0 && !stopped;
        } finally {
            running = false;
        }
    }

    /**
     * Aborts a running attempt; a later authenticate() on this instance returns false.
     */
    public void stop() {
        stopped = true;
        if (libraryLoaded && running) {
            nativeAbort(desktopId);
        }
    }

    private native int nativeAuthenticate(long desktopId, String userName, String credential, int authType,
            String platform, long timeoutSec);

    private native void nativeAbort(long desktopId);
}
