package com.solbevo.vdi.common.winauth;

/**
 * The password of a user could not be changed.
 */
public class WinAuthChangePasswordException extends WinAuthCodifiedException {

    private static final long serialVersionUID = 1L;

    public WinAuthChangePasswordException(int code, String message) {
        super(code, message);
    }

    /**
     * @return the Windows error code of the failed change, e.g. 0x80070005 (access denied)
     */
    public int getErrorCode() {
        return getCode();
    }
}
