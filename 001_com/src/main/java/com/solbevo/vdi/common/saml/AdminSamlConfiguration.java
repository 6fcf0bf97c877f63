package com.solbevo.vdi.common.saml;

import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.logger.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.NamingException;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.apache.commons.lang3.StringUtils;

/**
 * Centralized configuration for Admin SAML 2.0 authentication.
 *
 * Holds the authenticator loaded from LDAP, derived URLs, and CSP data.
 * Created fresh on each LDAP refresh and stored atomically so readers always
 * see a consistent snapshot.
 *
 * Consumers can check {@link #isAdminSamlEnabled()} for the enablement flag or
 * {@link #hasAuthenticator()} for whether an authenticator is available.
 */
public final class AdminSamlConfiguration {

    private static final Logger logger = Logger.getLogger(AdminSamlConfiguration.class);

    /**
     * Shared sentinel for "off or failed to load": enabled is false and every derived field is
     * null.
     */
    private static final AdminSamlConfiguration disabledConfig =
            new AdminSamlConfiguration(null, false, null, null, null);

    /**
     * Starts at the sentinel, so getInstance() never returns null.
     */
    private static final AtomicReference<AdminSamlConfiguration> current =
            new AtomicReference<>(disabledConfig);

    private final SamlAuthenticator authenticator;
    private final boolean enabled;
    private final String idpSsoUrl;
    private final String dynamicAdminSamlCsp;
    private final List<String> adminSamlIdpHosts;

    /**
     * The only mutable state. Shutting down the current snapshot makes getInstance() and
     * refreshFromLdap() throw. Because every failed load returns the same sentinel, shutting it
     * down affects all future failed loads too.
     */
    private volatile boolean shutDown;

    private AdminSamlConfiguration(SamlAuthenticator authenticator, boolean enabled,
                                    String idpSsoUrl, String dynamicAdminSamlCsp,
                                    List<String> adminSamlIdpHosts) {
        this.authenticator = authenticator;
        this.enabled = enabled;
        this.idpSsoUrl = idpSsoUrl;
        this.dynamicAdminSamlCsp = dynamicAdminSamlCsp;
        this.adminSamlIdpHosts = adminSamlIdpHosts;
    }

    public static AdminSamlConfiguration getInstance() throws IllegalStateException {
        ensureNotShutDown();
        return current.get();
    }

    /**
     * Force re-loading the configuration from LDAP and atomically swap in the new snapshot.
     */
    public static void refreshFromLdap() throws IllegalStateException {
        ensureNotShutDown();
        // Loading runs without a lock. With concurrent refreshes, the last set wins.
        current.set(loadFromLdap());
    }

    public void shutdown() {
        shutDown = true;
    }

    private static void ensureNotShutDown() {
        if (current.get().shutDown) {
            throw new IllegalStateException("AdminSamlConfiguration is shut down");
        }
    }

    /**
     * Load the Admin SAML LDAP settings and resolve the authenticator.
     *
     * When Admin SAML is enabled:
     * - The authenticator DN is read from the CN=Common entry attributes.
     * - The SamlAuthenticator is fetched from LDAP.
     * - Dependent URLs (SSO URL, CSP, IdP hosts) are derived.
     *
     * @return a new configuration snapshot, or the disabled sentinel if anything fails.
     */
    private static AdminSamlConfiguration loadFromLdap() {
        SamlLdapUtil.AdminSamlSettings settings = SamlLdapUtil.fetchAdminSamlSettings();
        // Missing or disabled settings return the sentinel without touching the authenticator.
        if (settings == null || !settings.isEnabled()) {
            return disabledConfig;
        }

        try {
            String authenticatorDn = settings.getAuthenticatorDn();
            // A blank DN is raised as NamingException so it shares the logging and sentinel
            // fallback below.
            if (StringUtils.isBlank(authenticatorDn)) {
                throw new NamingException("Admin SAML is enabled but no authenticator "
                        + "configured in CN=Common");
            }

            SamlAuthenticator authenticator = SamlLdapUtil.fetchAuthenticator(authenticatorDn);
            // A missing SSO URL does not fail the load. The snapshot stays enabled with its
            // authenticator, but the URL, CSP and hosts are null.
            String idpSsoUrl = resolveIdpSsoUrl(authenticator);
            return new AdminSamlConfiguration(authenticator, true, idpSsoUrl,
                    buildDynamicCsp(idpSsoUrl), extractIdpHosts(idpSsoUrl));
        } catch (NamingException e) {
            logger.error("Problem getting Admin SAML attributes: {}", e.getMessage());
            logger.debug("Problem getting Admin SAML attributes:", e);
        } catch (SamlException e) {
            logger.error("Problem creating Admin SamlAuthenticator: {}", e.getMessage());
            logger.debug("Problem creating Admin SamlAuthenticator:", e);
        }

        return disabledConfig;
    }

    private static String resolveIdpSsoUrl(SamlAuthenticator authenticator) {
        try {
            return SamlUtil.getIdpHandOffUrlByAuthenticator(authenticator);
        } catch (SamlException | ComponentInitializationException e) {
            logger.debug("No IDP SSO URL available for Admin SAML:", e);
            return null;
        }
    }


    /**
     * Build the Content-Security-Policy directive for dynamic CS admin SAML 2.0 iframe.
     *
     * Only emitted when the Admin SAML IdP URL is known, so the browser can load the
     * IdP iframe. Nothing is emitted for pods without an Admin SAML authenticator configured.
     */
    private static String buildDynamicCsp(String idpSsoUrl) {
        if (idpSsoUrl == null) {
            return null;
        }

        // Commas would split the header into separate CSP policies, so any comma in the URL is
        // encoded as %2C. Semicolons are left intact because they separate directives.
        String csp = "form-action 'self' " + idpSsoUrl + ";script-src 'self' 'unsafe-inline'";
        // percent-encode commas in the directive
        csp = csp.replace(",", "%2C");
        return csp;
    }

    /**
     * Extract the IdP hostname for CSP.
     *
     * Only emitted when the Admin SAML IdP URL is known, so the browser can load the
     * IdP iframe. Nothing is emitted for pods without an Admin SAML authenticator configured.
     */
    private static List<String> extractIdpHosts(String idpSsoUrl) {
        if (idpSsoUrl == null) {
            return null;
        }

        try {
            URI uri = new URI(idpSsoUrl);
            String host = NetworkAddressUtil.getHostStringFromURI(uri);
            // A blank host yields null rather than a list with an empty entry. Otherwise the list
            // holds exactly one host.
            return !StringUtils.isNotBlank(host) ? null : Collections.singletonList(host);
        } catch (URISyntaxException e) {
            logger.debug("Cannot parse IdP URL '{}': {}", idpSsoUrl, e.getMessage());
            return null;
        }
    }

    public SamlAuthenticator getAuthenticator() {
        return authenticator;
    }

    public boolean isAdminSamlEnabled() {
        return enabled;
    }

    public boolean hasAuthenticator() {
        return authenticator != null;
    }

    public String getIdpSsoUrl() {
        return idpSsoUrl;
    }

    public String getDynamicAdminSamlCsp() {
        return dynamicAdminSamlCsp;
    }

    public List<String> getAdminSamlIdpHosts() {
        return adminSamlIdpHosts;
    }

    @Override
    public String toString() {
        // Prints only enablement, authenticator presence and the URL.
        return "AdminSamlConfiguration[" +
                "enabled=" + enabled +
                ", hasAuthenticator=" + hasAuthenticator() +
                ", idpSsoUrl=" + idpSsoUrl +
                ']';
    }
}
