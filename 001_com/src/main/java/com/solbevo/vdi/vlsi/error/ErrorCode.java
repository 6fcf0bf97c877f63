package com.solbevo.vdi.vlsi.error;

/**
 * All specific ErrorCodes MUST be listed here.
 */
public enum ErrorCode {
    /**
     * Constants may carry RequiredAttributes or OptionalAttributes to document their
     * ErrorAttributes.
     */
    LDAP_ERROR;
}
