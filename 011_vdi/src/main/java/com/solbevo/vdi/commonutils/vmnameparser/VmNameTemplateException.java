package com.solbevo.vdi.commonutils.vmnameparser;

/**
 * Raised when a VM name template is invalid. The error code tells the kind of fault (7000 to
 * 7008, see {@link VmNameTemplateParser}).
 */
public class VmNameTemplateException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public VmNameTemplateException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
