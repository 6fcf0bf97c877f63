package com.solbevo.vdi.messagesecurity;

/**
 * Raised when a message security operation (key handling, signing, verification, encryption)
 * cannot be carried out. Unchecked, as key stores raise it from plain lookups.
 */
public class MessageSecurityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MessageSecurityException(String message) {
        super(message);
    }

    public MessageSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageSecurityException(Throwable cause) {
        super(cause);
    }
}
