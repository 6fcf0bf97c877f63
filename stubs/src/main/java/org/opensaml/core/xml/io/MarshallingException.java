/*
 * Stand-in for OpenSAML 4 (not on Maven Central): marshalling of an XML object failed.
 */
package org.opensaml.core.xml.io;

public class MarshallingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MarshallingException(String message) {
        super(message);
    }

    public MarshallingException(String message, Throwable cause) {
        super(message, cause);
    }
}
