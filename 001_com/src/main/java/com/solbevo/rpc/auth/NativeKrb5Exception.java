package com.solbevo.rpc.auth;

/**
 * A Kerberos failure reported by the native Kerberos library, with its error code.
 */
public class NativeKrb5Exception extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errCode;

    public NativeKrb5Exception(String message, int errCode) {
        super(message + " (krb5 error " + errCode + ")");
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
