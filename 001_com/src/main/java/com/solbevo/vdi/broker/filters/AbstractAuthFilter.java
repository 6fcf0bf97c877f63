package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.HashSet;
import java.util.Set;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.CalveroAuthFilter;

/**
 * Base of the broker's identity-provider filters (SAML and its resolvers): the server's RDN, fatal
 * failures that are also reported as events, and the steps that turn a verified identity (UPN,
 * principal names, SID) into the session's user context. The hooks have defaults, so a subclass
 * overrides only what its scheme needs.
 */
public abstract class AbstractAuthFilter extends CalveroAuthFilter {

    private static final Logger logger = Logger.getLogger(AbstractAuthFilter.class);
    private static final EventLogger eventLogger = new EventLogger();

    /** Session attribute of the name of the signed-in user. */
    public static final String USERNAME_ATTRIBUTE = "username";

    /**
     * This server's RDN; set when the filter is initialised.
     */
    protected String serverRdn;

    @Override
    public void init(final FilterConfig config) {
        super.init(config);
        serverRdn = getServerRdn();
    }

    /**
     * Calls onConfigChange for every configuration change.
     */
    @Override
    protected void reconfigure(final String propertyEnv, final PropertyBag newProperties) {
        onConfigChange(propertyEnv, newProperties);
    }

    /**
     * A configuration property changed; nothing to do by default.
     */
    protected void onConfigChange(final String changedProperty, final PropertyBag propBag) {
    }

    /**
     * @return whether SAML sign-in is switched on for the request; not by default
     */
    protected boolean isSamlEnabled(final HttpServletRequest request) {
        return false;
    }

    /**
     * @return whether the client asked for, and so goes through, SAML sign-in; not by default
     */
    protected boolean isSamlAuthenticated(final HttpSession session, final HttpServletRequest request) {
        return false;
    }

    /**
     * Authenticates only where the filter handles the request and its sign-in is switched on.
     */
    @Override
    protected boolean shouldAuthenticate(final HttpServletRequest request) {
        return isApplicable(request) && isSamlEnabled(request);
    }

    /**
     * @return whether the filter handles the request; all requests by default
     */
    protected boolean isApplicable(final HttpServletRequest request) {
        return true;
    }

    /**
     * @return the name the filter logs under; the auth type by default
     */
    protected String getFilterName() {
        return getAuthType();
    }

    /**
     * @return the message key shown when authentication fails
     */
    protected String getFailureMessageKey() {
        return "filters.auth.general.failure";
    }

    /**
     * @return the name of the identity resolver; the filter name by default
     */
    protected String getResolverName() {
        return getFilterName();
    }

    /**
     * @return the configuration key that makes this authentication required, or null
     */
    protected String getRequiredConfigKey() {
        return null;
    }

    /**
     * Reports the failure as an event of the type and returns the exception that stops the
     * authentication, for the caller to throw.
     */
    protected FatalAuthException newFatalAuthException(final String msg, final String userMsgKey, final EventType eventType) {
        logger.error("{}: {}", getFilterName(), msg);
        if (eventType != null) {
            try {
                Event event = eventLogger.create(eventType);
                eventLogger.send(event);
            } catch (RuntimeException e) {
                logger.debug("Cannot send event " + eventType, e);
            }
        }
        return new FatalAuthException(msg, userMsgKey);
    }

    /**
     * Keeps the signed-in user's name in the session.
     */
    protected void storeUserInSession(final String user, final HttpSession session) {
        if (session != null && user != null) {
            session.setAttribute(USERNAME_ATTRIBUTE, user);
        }
    }

    /**
     * @return the context of the user with this UPN, or null when no such user was found
     */
    protected PAEContext createContextFromUpn(final String upn) {
        final Set<String> upns = new HashSet<>();
        upns.add(upn);
        return createContext(LocalizedMessageSource.getInstance(), upns);
    }

    /**
     * Sets the principal names of the user: all of them as UPNs, the primary (when given) as the
     * login UPN.
     */
    protected void applyPrincipalNames(final PAEContext ctx, final Set<String> principalNames, final String primaryPrincipalName) {
        if (principalNames != null && !principalNames.isEmpty()) {
            ctx.setUpns(new HashSet<>(principalNames));
        }
        if (primaryPrincipalName != null) {
            ctx.setLoginUpn(primaryPrincipalName);
        }
    }

    /**
     * Re-authentication of a Workspace ONE user identified by domain SID: the SID must be the
     * context's user, and the user's object id is taken over when given.
     */
    protected void applyWorkspaceOneIdentity(final PAEContext ctx, final String ntDomainSid, final String userOid) {
        if (ntDomainSid != null && ctx.getUserSID() != null && !ntDomainSid.equalsIgnoreCase(ctx.getUserSID())) {
            logger.warn("{}: re-authenticated SID does not match the session user", getFilterName());
            ctx.refreshAuthentication();
            return;
        }
        if (userOid != null && !userOid.isEmpty()) {
            ctx.setEntraUserOid(userOid);
        }
    }

    /**
     * @return "first-second", the name of a parameter or value of this filter
     */
    protected static String getHyphenatedName(final String first, final String second) {
        return first + "-" + second;
    }
}
