/*
 * Stand-in for OpenSAML 4 (not on Maven Central): unmarshalling of an XML object failed.
 */
package org.opensaml.core.xml.io;

public class UnmarshallingException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnmarshallingException(String message) {
        super(message);
    }

    public UnmarshallingException(String message, Throwable cause) {
        super(message, cause);
    }
}
