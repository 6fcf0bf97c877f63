/*
 * Holds one fixed set of SAML settings: the full constructor copies the given authenticators into
 * its own list and stores the flags and URLs, and the no-argument constructor yields a default
 * with SAML off.
 */
package com.solbevo.vdi.common.saml;

import java.util.ArrayList;
import java.util.List;

public class SamlLdapConfiguration {

    /**
     * Starts empty so both constructors share it; only the full constructor adds entries.
     */
    private final List<SamlAuthenticator> authenticators = new ArrayList<>();
    private final boolean samlAuthEnabled;
    private final boolean samlAuthRequired;
    private final boolean workspaceOneEnabled;
    private final String workspaceOneHostname;
    private final String ssoUrlForSpInitiatedSamlAuth;
    private final boolean dnCustomMappingEnabled;
    private final String baseUrl;
    private final boolean forceSamlAuth;

    /**
     * Parameter order differs from field order: dnCustomMappingEnabled is sixth and
     * ssoUrlForSpInitiatedSamlAuth seventh, so callers must not swap them.
     */
    public SamlLdapConfiguration(List<SamlAuthenticator> authenticators, boolean samlAuthEnabled,
            boolean samlAuthRequired, boolean workspaceOneEnabled, String workspaceOneHostname,
            boolean dnCustomMappingEnabled, String ssoUrlForSpInitiatedSamlAuth, String baseUrl, boolean forceSamlAuth) {

        // Copies the entries, so later changes to the caller's list do not reach this object; a
        // null list throws NullPointerException.
        this.authenticators.addAll(authenticators);
        this.samlAuthEnabled = samlAuthEnabled;
        this.samlAuthRequired = samlAuthRequired;
        this.workspaceOneEnabled = workspaceOneEnabled;
        this.workspaceOneHostname = workspaceOneHostname;
        this.dnCustomMappingEnabled = dnCustomMappingEnabled;
        this.ssoUrlForSpInitiatedSamlAuth = ssoUrlForSpInitiatedSamlAuth;
        this.baseUrl = baseUrl;
        this.forceSamlAuth = forceSamlAuth;
    }

    /**
     * Returns the internal list, not a copy, so hasAuthenticators reflects changes made through
     * it.
     */
    public List<SamlAuthenticator> getAuthenticators() {
        return authenticators;
    }

    public boolean isSamlAuthEnabled() {
        return samlAuthEnabled;
    }

    public boolean isSamlAuthRequired() {
        return samlAuthRequired;
    }

    public boolean hasAuthenticators() {
        return !authenticators.isEmpty();
    }

    public boolean isWorkspaceOneEnabled() {
        return workspaceOneEnabled;
    }

    public String getWorkspaceOneHostname() {
        return workspaceOneHostname;
    }

    public boolean isDnCustomMappingEnabled() {
        return dnCustomMappingEnabled;
    }

    public String getSsoUrlForSPInitiatedSamlAuth() {
        return ssoUrlForSpInitiatedSamlAuth;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isForceSamlAuth() {
        return forceSamlAuth;
    }

    /**
     * Leaves the list empty and the URLs null; dnCustomMappingEnabled is the only flag defaulting
     * to true.
     */
    public SamlLdapConfiguration() {
        samlAuthEnabled = false;
        samlAuthRequired = false;
        workspaceOneEnabled = false;
        workspaceOneHostname = null;
        dnCustomMappingEnabled = true;
        ssoUrlForSpInitiatedSamlAuth = null;
        baseUrl = null;
        forceSamlAuth = false;
    }
}
