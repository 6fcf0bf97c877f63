/*
 * Answers JAAS login callbacks with a fixed user name and password given at construction. Null
 * values are logged and the callback is left unset, while any callback type other than name or
 * password raises UnsupportedCallbackException and ends handling.
 */
package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.logger.Logger;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class UserInfoCallbackHandler implements CallbackHandler {
    /**
     * Logs under UnmanagedAgentManager's logger, so its messages appear with that class's entries.
     */
    private static Logger log = Logger.getLogger(UnmanagedAgentManager.class);

    public String userName;
    public String password;

    public UserInfoCallbackHandler(String uname, String pword) {
        this.userName = uname;
        this.password = pword;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

        for (int i = 0; i < callbacks.length; ++i) {
            if (callbacks[i] instanceof NameCallback) {
                NameCallback cb = (NameCallback) callbacks[i];
                if (userName != null) {
                    log.info("set user name.");
                    cb.setName(userName);
                } else {
                    log.error("KDC auth callback error: user name is null;");
                }
            } else if (callbacks[i] instanceof PasswordCallback) {
                PasswordCallback cb = (PasswordCallback) callbacks[i];
                if (password == null) {
                    log.info("set password");
                    log.error("KDC auth callback error: password is null.");
                } else {
                    // Copies the password into a fresh char array for each PasswordCallback, as
                    // PasswordCallback takes a char array rather than a String.
                    int len = password.length();
                    char[] passwd = new char[len];
                    password.getChars(0, passwd.length, passwd, 0);
                    cb.setPassword(passwd);
                }
            } else {
                throw new UnsupportedCallbackException
                        (callbacks[i]);
            }
        }
    }
}
