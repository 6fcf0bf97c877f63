/*
 * Checked exception carrying only a message for private claim validation failures.
 */
package com.solbevo.vdi.sso.service.impl;

public class PrivateClaimValidationException extends Exception {

    public PrivateClaimValidationException(String message) {
        super(message);
    }

}
