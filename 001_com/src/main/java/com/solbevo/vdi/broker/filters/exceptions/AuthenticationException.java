/*
 * Checked exception that carries, besides its message text, a separate message key returned by
 * getMessageKey.
 */
package com.solbevo.vdi.broker.filters.exceptions;

public class AuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;

    private String messageKey;

    public AuthenticationException(String msg, String msgKey) {
        super(msg);
        messageKey = msgKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
