package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.UUID;

import net.calvero.portal.filters.CalveroAuthFilter;

/**
 * Kerberos (GSSAPI) sign-in. A client that asks for it gets a GSSAPI session in its HTTP session;
 * the token exchange itself then runs through the XML API's do-gssapi-call messages on that
 * session (ProcessorGssapiCall), which refuses calls outside one.
 */
public class GssapiAuthFilter extends CalveroAuthFilter {
    private static final Logger logger = Logger.getLogger(GssapiAuthFilter.class);

    /**
     * Whether Kerberos is offered ahead of a JWT sign-in to a client that supports both; the
     * filter's init parameter "preferGssapi".
     */
    public static volatile boolean preferGssapi = false;

    static final String GSSAPI_SESSION_KEY = GssapiAuthFilter.class.getName() + ".session";

    public static String getGssapiAuthType() {
        return "gssapi";
    }

    @Override
    public String getAuthType() {
        return getGssapiAuthType();
    }

    @Override
    public void init(FilterConfig config) {
        super.init(config);
        preferGssapi = Boolean.parseBoolean(config.getInitParameter("preferGssapi"));
    }

    /**
     * Only a client that asks for this sign-in goes through it; the others go on down the chain.
     */
    @Override
    protected boolean shouldAuthenticate(HttpServletRequest request) {
        return getRequestedAuthType(request) != null;
    }

    /**
     * Opens the GSSAPI session for a client that asked for this sign-in; an open one is kept.
     */
    @Override
    public void authenticate(HttpServletRequest request) {
        if (getRequestedAuthType(request) == null) {
            return;
        }
        HttpSession session = request.getSession(true);
        if (session.getAttribute(GSSAPI_SESSION_KEY) == null) {
            String id = UUID.randomUUID().toString();
            session.setAttribute(GSSAPI_SESSION_KEY, id);
            logger.debug("GSSAPI session opened");
        }
        setKeepSessionId(request);
    }

    /**
     * @return the id of the GSSAPI session of the request's HTTP session, or null when it has none
     */
    public static String getGssapiSession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : (String) session.getAttribute(GSSAPI_SESSION_KEY);
    }
}
