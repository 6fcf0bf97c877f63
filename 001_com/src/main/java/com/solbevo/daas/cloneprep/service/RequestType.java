/*
 * Names the operation a request runs; RequestProgress carries it so each progress report shows
 * which kind of request it belongs to.
 */
package com.solbevo.daas.cloneprep.service;

/**
 * The operation a request performs.
 */
public enum RequestType {
    PRIME,
    UNPRIME,
    PROVISION,
    ACTIVATE,
    POWERON,
    POWEROFF,
    SHUTDOWN,
    RESTART,
    RESET,
    DELETE,
    FINALIZE,
    REFRESH,
    RESYNC,
    SNAPSHOT,
    TAG,
    UNTAG,
    CLEANUP_PARENTS,
    ARCHIVE
}
