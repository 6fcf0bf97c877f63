package com.solbevo.daas.cloneprep.common;

import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.solbevo.daas.cloneprep.service.InitializationFault;

/**
 * Turns internal exceptions into the faults the services throw.
 */
public final class FaultUtil {

    private FaultUtil() {
    }

    /**
     * A fault passes through unchanged; an invalid parameter becomes ClonePrepInvalidParamFault;
     * a CPException keeps its fault type; anything else becomes a general ClonePrepFault.
     */
    public static ClonePrepFault toCPFault(Exception e) {
        if (e instanceof ClonePrepFault fault) {
            return fault;
        }
        if (e instanceof CPInvalidParameterException invalid) {
            return new ClonePrepInvalidParamFault(invalid.getMessage(), invalid.getParamName(), invalid);
        }
        if (e instanceof CPException cpException) {
            return new ClonePrepFault(cpException.getMessage(), cpException, cpException.getFaultType());
        }
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        return new ClonePrepFault(message, e);
    }

    /**
     * An InitializationFault passes through; anything else is wrapped with the given message and
     * the cause's own message.
     */
    public static InitializationFault toInitializationFault(String message, Exception e) {
        if (e instanceof InitializationFault fault) {
            return fault;
        }
        String detail = e != null && e.getMessage() != null ? ": " + e.getMessage() : "";
        return new InitializationFault(message + detail, e);
    }
}
