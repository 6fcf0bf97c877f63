/*
 * Stand-in for OpenSAML 4 (not on Maven Central): encoding a message failed.
 */
package org.opensaml.messaging.encoder;

public class MessageEncodingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageEncodingException(String message) {
        super(message);
    }

    public MessageEncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
