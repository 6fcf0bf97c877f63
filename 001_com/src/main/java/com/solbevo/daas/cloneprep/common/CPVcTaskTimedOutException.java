package com.solbevo.daas.cloneprep.common;

/**
 * A vCenter task did not complete within its wait time.
 */
public class CPVcTaskTimedOutException extends CPVcSubsystemException {
    private static final long serialVersionUID = 1L;

    public CPVcTaskTimedOutException(String message) {
        super(message);
    }
}
