package com.solbevo.horizon.sg.xpe.lib.exceptions;

/**
 * Well-known error codes used across Xpe, so that callers can distinguish specific
 * failure modes without parsing the human-readable message text.
 */
public final class XpeErrorCodes {

    /**
     * Orphaned clients exist that must be cleaned up on Prism Central.
     */
    public static final String ORPHAN_CLEANUP_NEEDED = "ORPHAN_CLEANUP_NEEDED_ON_PC";

    /**
     * This class holds constants only, and the private constructor prevents instances.
     */
    private XpeErrorCodes() {
    }
}
