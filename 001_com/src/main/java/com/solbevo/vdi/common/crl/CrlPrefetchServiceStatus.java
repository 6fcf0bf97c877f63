package com.solbevo.vdi.common.crl;

/**
 * State of the CRL prefetch service, as reported in the broker's health.
 */
public enum CrlPrefetchServiceStatus {
    /** The prefetch task has not been started. */
    NOT_STARTED,
    /** The task runs and its last round fetched every CRL it found. */
    RUNNING,
    /** The task runs but its last round could not fetch some CRLs. */
    ERROR,
    /** The task was cancelled. */
    STOPPED;

    private static volatile CrlPrefetchServiceStatus current = NOT_STARTED;

    public static CrlPrefetchServiceStatus getCrlServiceStatus() {
        return current;
    }

    static void setCrlServiceStatus(CrlPrefetchServiceStatus status) {
        current = status;
    }
}
