package com.solbevo.daas.cloneprep.common;

/**
 * Failure reported by the vCenter subsystem. The vCenter fault, when known, is kept so callers
 * can tell the kind of failure apart; the kind is matched on the fault's class name.
 */
public class CPVcSubsystemException extends CPException {
    private static final long serialVersionUID = 1L;

    private final Object vcFault;

    public CPVcSubsystemException(String message) {
        this(message, null, null);
    }

    public CPVcSubsystemException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public CPVcSubsystemException(String message, Throwable cause, Object vcFault) {
        super(message, cause);
        this.vcFault = vcFault;
    }

    /**
     * The vCenter fault object, or this exception when none was reported.
     */
    public Object getVcFault() {
        return vcFault != null ? vcFault : this;
    }

    private boolean isFault(String faultName) {
        return vcFault != null && vcFault.getClass().getSimpleName().equals(faultName);
    }

    public boolean isInvalidState() {
        return isFault("InvalidState") || isFault("InvalidPowerState");
    }

    public boolean isTaskInProgressFault() {
        return isFault("TaskInProgress");
    }

    public boolean isSystemErrorFault() {
        return isFault("SystemError");
    }

    public boolean isVmConfigFault() {
        return isFault("VmConfigFault");
    }

    public boolean isInvalidArgumentFault() {
        return isFault("InvalidArgument");
    }
}
