/*
 * Options holder for domain validation. Service accounts are checked unless a caller turns that
 * off, and the setter returns this so calls can be chained.
 */
package com.jaldetro.directory.api;

/**
 * What to check when validating a domain's configuration.
 */
public class AdValidateDomainOptions {

    private boolean validateServiceAccounts = true;

    public boolean isValidateServiceAccounts() {
        return validateServiceAccounts;
    }

    public AdValidateDomainOptions setValidateServiceAccounts(boolean validateServiceAccounts) {
        this.validateServiceAccounts = validateServiceAccounts;
        return this;
    }
}
