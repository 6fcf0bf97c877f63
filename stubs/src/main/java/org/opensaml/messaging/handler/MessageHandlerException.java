/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a message handler failed.
 */
package org.opensaml.messaging.handler;

public class MessageHandlerException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageHandlerException(String message) {
        super(message);
    }

    public MessageHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
