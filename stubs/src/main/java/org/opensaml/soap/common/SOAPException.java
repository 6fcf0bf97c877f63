/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a SOAP exchange failed.
 */
package org.opensaml.soap.common;

public class SOAPException extends Exception {
    private static final long serialVersionUID = 1L;

    public SOAPException(String message) {
        super(message);
    }

    public SOAPException(String message, Throwable cause) {
        super(message, cause);
    }
}
