package com.solbevo.vdi.broker.filters;

import lombok.SneakyThrows;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.CalveroAuthFilter;

/**
 * DisclaimerAuthFilter displays a disclaimer message on the login screen and
 * handles acceptance of the disclaimer.
 */
public class DisclaimerAuthFilter extends CalveroAuthFilter {

    /**
     * Session attribute holding the PAEContext parked by doFilter until the disclaimer is
     * accepted.
     */
    private static final String tempContextAttribute      = DisclaimerAuthFilter.class.getName() + ".tempPAEContext";

    /**
     * Session attribute that fixes the show-disclaimer decision for the rest of the session.
     */
    private static final String requireDisclaimerAttribute      = DisclaimerAuthFilter.class.getName() + ".requireDisclaimer";

    private static final Logger log = Logger.getLogger(DisclaimerAuthFilter.class);


    /**
     * Whether to display disclaimer
     */
    private boolean             showDisclaimer          = true;

    /**
     * Disclaimer text to display
     */
    private String              disclaimerText          = null;

    /**
     * Default Constructor
     */
    public DisclaimerAuthFilter() {
        super();
    }

    @Override
    protected final boolean shouldAuthenticate(HttpServletRequest request) {
        // Without a session the configured setting applies; otherwise the setting
        // is remembered in the session.
        final HttpSession session = request.getSession(false);
        if (session == null) {
            return showDisclaimer;
        }

        // The value is captured on the first request that has a session. A later reload that
        // changes showDisclaimer does not affect sessions already holding it.
        Boolean requestVar  = (Boolean) session.getAttribute(requireDisclaimerAttribute);

        if (requestVar == null) {
            requestVar = showDisclaimer;
            session.setAttribute(requireDisclaimerAttribute, requestVar);
        }
        return requestVar;
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // this is the superclass init
        super.init(filterConfig);
        // Loads the disclaimer settings once at startup; reconfigure reloads them afterwards.
        initServerRdn();
    }

    @Override
    public final void prepareAuthentication(HttpServletRequest req) {
        // A missing text is fatal only while the disclaimer is enabled. With the disclaimer off, a
        // null text is allowed.
        if (disclaimerText == null && showDisclaimer) {
            // We can't show an empty disclaimer so ignore this request
            req.setAttribute("failureNoticeKey", "login.disclaimer.not.found");
            req.setAttribute("fatal", "true");
        }
    }

    /**
     * Return authentication type.
     */
    @Override
    public String getAuthType() {
        return "disclaimer";
    }

    /**
     * Loads the disclaimer settings from LDAP and publishes the disclaimer text
     * to the servlet context.
     */
    private synchronized void initServerRdn() {
        // Synchronized so that a startup load and a reconfigure reload cannot interleave their
        // writes to the two fields.
        String settings[] = { "pae-ShowPreLoginMessage", "pae-PreLoginMessage" };
        String global = "cn=common,ou=global,ou=properties";

        Attributes a;
        Attribute attr;

        // Load the disclaimer settings
        LdapContext scntxt = null;
        try {
            scntxt = ldapContextManager.getLdapContext();
            a = scntxt.getAttributes(global, settings);
            // Instance disclaimer settings
            this.showDisclaimer = isAttributeEnabled(a.get("pae-ShowPreLoginMessage"));
            if (a != null && (attr = a.get("pae-PreLoginMessage")) != null) {
                try {
                    disclaimerText = (String) attr.get();
                } catch (NamingException ne) {
                    // An unreadable text counts as no text, which prepareAuthentication reports as
                    // fatal while the disclaimer is enabled.
                    disclaimerText = null;
                }
            }

        } catch (ServiceUnavailableException e) {
            // This catch must stay before the NamingException one, because
            // ServiceUnavailableException is a NamingException subclass. Here the cached text is
            // cleared, whereas other naming errors keep it.
            log.error("Cannot update disclaimer settings: Service unavailable");
            disclaimerText = null;
        } catch (NamingException e) {
            // Log a message but don't give up - leave the existing cache in place
            log.error("Cannot update disclaimer settings: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Caught NamingException while updating disclaimer.", e);
            }
        } finally {
            // The context is closed on every path, including failures.
            Util.closeContext(scntxt, true);
        }

        // Cache the disclaimer text as a reference so web applications don't need to
        // take care of it after we update it.
        filterConfig.getServletContext().setAttribute("disclaimerText", disclaimerText);
    }

    /**
     * Checks that the user accepted the disclaimer and marks this
     * authentication type as used for the session.
     *
     * @param req request being authenticated
     */
    @Override
    public final void authenticate(HttpServletRequest req) {

        log.debug("Checking user authenticated");
        // this identifies the originally requested auth type
        String reqAuthType = this.getRequestedAuthType(req);
        if (reqAuthType == null) {
            // Filter will not be processed for this request.
            return;
        }

        String acceptString = getHyphenatedParameter(req, reqAuthType, "accept");
        // Anything other than exactly "true" counts as a refusal, including a missing parameter.
        if (!"true".equals(acceptString)) {
            // A failure of this type is deemed to be fatal, so that the disclaimer is shown
            // again.
            req.setAttribute("failureNoticeKey", "login.cancelled");
            req.setAttribute("fatal", "true");
            return;
        }

        // Log the user in:
        final HttpSession session = req.getSession(true);
        // Once this mark is set, doFilter no longer replaces the parked context, so the update
        // below is the one that remains.
        markAuthTypeUsed(session);

        final PAEContext tempContext = (PAEContext) session.getAttribute(tempContextAttribute);
        if (tempContext != null) {
            // Update the temp PAEContext that has been saved by doFilter.
            tempContext.updateFromRequest(req);
        }
    }

    @Override
    protected final void reconfigure(String category, PropertyBag matchingBag) {
        // Only changes in the Properties category whose normalised target is the common DN trigger
        // a reload.
        if (!"Properties".equalsIgnoreCase(matchingBag.get("Category", ""))) {
            return;
        }
        String target = Util.normaliseDN(matchingBag.get("Target", ""));

        if (ServerConfigurationFilter.commonDn.equalsIgnoreCase(target)){
            initServerRdn();
        }
    }

    /**
     * Stores the pending PAEContext in the HTTP session before the superclass
     * processes the request.
     */
    @SneakyThrows
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException {
        if (!(request instanceof HttpServletRequest && response instanceof HttpServletResponse)) {
            throw new ServletException("Only applicable to HTTP and HTTPS");
        }

        final HttpServletRequest httpReq = (HttpServletRequest) request;
        if (shouldAuthenticate(httpReq)) {
            final PAEContext tempContext = PAEContext.fromRequest(httpReq);

            if (tempContext != null) {
                final HttpSession httpSession = httpReq.getSession(true);
                // The context is parked, and removed from its regular session slot, only until
                // this auth type has been used for the session.
                if (!hasUsedAuthType(httpSession)) {
                    PAEContext.removeFromSession(httpSession);
                    httpSession.setAttribute(tempContextAttribute, tempContext);
                }
            }
        }

        super.doFilter(request, response, chain);
    }
}
