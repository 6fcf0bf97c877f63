/*
 * Stand-in for OpenSAML 4 (not on Maven Central): decoding a message failed.
 */
package org.opensaml.messaging.decoder;

public class MessageDecodingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageDecodingException(String message) {
        super(message);
    }

    public MessageDecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
