package com.jaldetro.directory.exception;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

/**
 * A login failure with its Kerberos error code. The JDK reports the code only in the message, as
 * in "Pre-authentication information was invalid (24)", so it is read from there; 0 when the
 * message carries none.
 */
public class KrbCodifiedLoginException extends LoginException {

    private static final long serialVersionUID = 1L;

    private static final Pattern CODE_PATTERN = Pattern.compile("\\((\\d+)\\)\\s*$");

    private final int errorCode;

    public KrbCodifiedLoginException(LoginException cause) {
        super(cause.getMessage());
        initCause(cause);
        this.errorCode = parseErrorCode(cause);
    }

    public KrbCodifiedLoginException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Takes the code from the first message in the cause chain that ends in "(n)".
     */
    static int parseErrorCode(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c.getMessage() != null) {
                Matcher m = CODE_PATTERN.matcher(c.getMessage());
                if (m.find()) {
                    return Integer.parseInt(m.group(1));
                }
            }
            if (c.getCause() == c) {
                break;
            }
        }
        return 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
