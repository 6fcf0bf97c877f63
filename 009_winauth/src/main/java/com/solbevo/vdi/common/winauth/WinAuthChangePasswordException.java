package com.solbevo.vdi.common.winauth;

/**
 * The password of a user could not be changed.
 */
public class WinAuthChangePasswordException extends WinAuthCodifiedException {

    private static final long serialVersionUID = 1L;

    public WinAuthChangePasswordException(int code, String message) {
        super(code, message);
    }
}
