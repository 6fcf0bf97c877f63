/*
 * Supplies a login module's credentials from the name and password given at construction: handle
 * walks the callbacks in order, gives each PasswordCallback the stored password and each
 * NameCallback the stored name when one was set, and stops at the first callback it cannot answer.
 */
package com.jaldetro.directory.krb5;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login module's password prompt (and name prompt, when a name is given) without user
 * interaction.
 */
public class PasswordCallbackHandler implements CallbackHandler {

    private final String name;
    private final char[] password;

    /**
     * With no name, any NameCallback falls through to the exception in handle, so this form suits
     * only login modules that never ask for a name.
     */
    public PasswordCallbackHandler(char[] password) {
        this(null, password);
    }

    public PasswordCallbackHandler(String name, char[] password) {
        this.name = name;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else if (callback instanceof NameCallback && name != null) {
                ((NameCallback) callback).setName(name);
            } else {
                // Reached for every other callback type and for a NameCallback when no name was
                // set; the throw ends the loop, so callbacks after it stay unanswered.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
