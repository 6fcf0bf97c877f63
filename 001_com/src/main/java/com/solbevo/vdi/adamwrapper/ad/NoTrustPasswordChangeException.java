/*
 * Checked exception for a failed password change that may carry the change result and answers the
 * soft-error and preauth-error checks from it.
 */
package com.solbevo.vdi.adamwrapper.ad;

import com.jaldetro.directory.api.AdChangePasswordResult;

public class NoTrustPasswordChangeException extends Exception {

    private static final long serialVersionUID         = -7392308952795899188L;
    private AdChangePasswordResult result;

    public NoTrustPasswordChangeException(String message, AdChangePasswordResult result) {
    	super(message);
        this.result = result;
    }

    public NoTrustPasswordChangeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Only the message-and-result constructor sets result, so an instance built from a cause
     * answers false to both checks.
     */
    public boolean isSoftError() {
        return result != null ? result.isSoftError() : false;
    }

    public boolean isPreauthError() {
        return result != null ? result.isPreauthError() : false;
    }
}
