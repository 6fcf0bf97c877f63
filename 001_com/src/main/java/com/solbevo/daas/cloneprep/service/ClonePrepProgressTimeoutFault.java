package com.solbevo.daas.cloneprep.service;

/**
 * No progress update arrived within the wait time of a progress query.
 */
public class ClonePrepProgressTimeoutFault extends ClonePrepFault {
    private static final long serialVersionUID = 1L;

    public ClonePrepProgressTimeoutFault(String message) {
        super(message);
    }
}
