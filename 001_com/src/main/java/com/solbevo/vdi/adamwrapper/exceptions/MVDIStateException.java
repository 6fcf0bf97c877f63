package com.solbevo.vdi.adamwrapper.exceptions;

/**
 * This Exception represents a contract break or constraint violation
 * with a registered MV Desktop.                          
 *
 */
public class MVDIStateException extends VDIServerException {
    /** Serial UID. */
    private static final long serialVersionUID = 1L;
    
    /** Error code indicating that a mvdi constraint has been violated
     * and that it can no longer be used in the system until this 
     * operation is resolved. */
    public static final int ERROR_MVDI_NOT_CHECKED_IN = 1000;

    /**
     * Instantiate a new <code>MVDIStateException</code> with a
     * detailed error code and detail error message describing the reason for this
     * exception
     * @param errorCode The error code representing the current exception.
     * @param message The error message describing the reason for the current
     * exception.
     * @param cause cause of error.
     */
    public MVDIStateException(
        final int errorCode, final String message, final Throwable cause) {
        // Every constructor passes the code through unchecked. ERROR_MVDI_NOT_CHECKED_IN is 1000,
        // the same number as VCServerException.ERROR_VC_AUTH_BAD_USER_PASSWORD. Handlers must
        // therefore check the exception type, not just getErrorCode().
        super(errorCode, message, cause);
     }

    /**
     * Instantiate a new <code>MVDIStateException</code> with a
     * detailed error code and detail error message describing the reason for this
     * exception
     * @param errorCode The error code representing the current exception.
     * @param message The error message describing the reason for the current
     * exception.
     */
    public MVDIStateException(
        final int errorCode, final String message) {
        super(errorCode, message);
     }

    /**
     * Instantiate a new <code>MVDIStateException</code> with a
     * detailed error code representing this exception and a parent cause of
     * this throwable.
     * @param errorCode The error code representing the current exception.
     * @param cause The parent throwable cause of this exception.
     */
    public MVDIStateException(final int errorCode, final Throwable cause) {
        super(errorCode, cause);
     }

    /**
     * Instantiate a new <code>MVDIStateException</code> with just an
     * error code value.
     * @param errorCode The error code representing the current exception.
     */
    public MVDIStateException(final int errorCode) {
        // No message is passed, so getMessage() returns null.
        super(errorCode);
     }


}
