package com.jaldetro.directory.api;

/**
 * The outcome of a password change. A soft error is one the user can fix (for example a password
 * that breaks the policy); a pre-authentication error means the old password was wrong.
 */
public class AdChangePasswordResult {

    private final boolean success;
    private final boolean softError;
    private final boolean preauthError;
    private final String message;

    public AdChangePasswordResult(boolean success, boolean softError, boolean preauthError, String message) {
        this.success = success;
        this.softError = softError;
        this.preauthError = preauthError;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isSoftError() {
        return softError;
    }

    public boolean isPreauthError() {
        return preauthError;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdChangePasswordResult [success=" + success + ", softError=" + softError + ", preauthError="
                + preauthError + ", message=" + message + "]";
    }
}
