package com.solbevo.vdi.vlsi.error;

/**
 * Extending this interface indicates an error which has a specific error code and associated
 * attributes.
 */
public interface SpecifiedError {
    /**
     * Implementations pair this code with the attributes returned below.
     */
    ErrorCode getErrorCode();

    ErrorAttributes getErrorAttributes();
}
