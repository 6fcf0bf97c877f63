package com.solbevo.daas.cloneprep.common;

import com.solbevo.daas.cloneprep.service.Fault;

/**
 * The entity an operation refers to does not exist. Its fault type is always ENTITY_NOT_FOUND.
 */
public class CPEntityNotFoundException extends CPException {
    private static final long serialVersionUID = 1L;

    public CPEntityNotFoundException(String message) {
        super(message, Fault.FaultType.ENTITY_NOT_FOUND);
    }

    public CPEntityNotFoundException(String message, Throwable cause) {
        super(message, cause, Fault.FaultType.ENTITY_NOT_FOUND);
    }
}
