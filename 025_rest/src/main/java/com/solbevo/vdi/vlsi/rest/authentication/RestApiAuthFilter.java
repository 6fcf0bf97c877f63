/*
 * Guards every request under the REST v1 path. A request passes on to the chain when its URI is on
 * the public list, when its session already holds an authenticated REST session plus a matching
 * CSRF header, or when one of the authenticators accepts it; otherwise it gets a 401.
 * Authentication stores a SessionRestImpl under the "RestSession" session attribute, which the
 * logout servlet, the session listener and later requests read back. When that REST session asks
 * for a refresh, the HTTP session is replaced and a new CSRF token is sent that the client must
 * echo on later calls.
 */
package com.solbevo.vdi.vlsi.rest.authentication;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.admin.be.roles.MyPermission;
import com.solbevo.vdi.admin.be.roles.PermissionManager;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.rest.config.RestApiConfig;
import com.solbevo.vdi.vlsi.rest.exceptions.CsrfTokenException;
import com.solbevo.vdi.vlsi.rest.reflect.RestSessionInfo;
import com.solbevo.vdi.vlsi.rest.reflect.impl.SessionRestImpl;
import com.solbevo.vdi.vlsi.server.authentication.SessionAuthDataImpl;
import com.solbevo.vdi.vlsi.server.authentication.SessionContext;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@WebFilter(
        filterName = "RestApiAuthFilter",
        urlPatterns = {"/rest/v1/*"}
)
public class RestApiAuthFilter implements Filter {
    private static final Logger log = Logger.getLogger(RestApiAuthFilter.class);
    // Header whose value, if it parses as "true" in any letter case, makes authentication also
    // demand the cloud admin privilege.
    private static final String REQUIRE_CLOUD_ADMIN_PRIVILEGE_HEADER = "X-REQUIRE-CLOUD-ADMIN-PRIVILEGE";
    public static final String ROOT_FOLDER_OU = "/";
    // Tried in list order by doAuthentication; the first one to return a context wins.
    List<Authenticator> authenticators;
    // URIs reachable without an authenticated session
    private static List<String> unprotectUris = new ArrayList<>();
    // Supplies the session lifetime and console timeout applied when a session is refreshed.
    RestApiConfig config = RestApiConfig.instance();

    static {
        // Entries include the context path because getRequestURI includes it;
        // requiresAuthentication compares them case-insensitively after dropping one trailing
        // slash.
        unprotectUris.add("/view-vlsi/rest/v1/domain/list");
        unprotectUris.add("/view-vlsi/rest/v1/AuthenticationManager/login");
        unprotectUris.add("/view-vlsi/rest/v1/AuthenticationManager/loginByToken");
        unprotectUris.add("/view-vlsi/rest/v1/JwtToken/getPublicKeys");
        unprotectUris.add("/view-vlsi/rest/v1/GlobalSettings/GetPreLogonSettings");
        unprotectUris.add("/view-vlsi/rest/v1/AuthenticationManager/generateKeyMaterial");
    }

    public RestApiAuthFilter() {
        this.authenticators = AuthenticatorFactory.getAuthenticators();
    }

    private static String newCsrfHeaderToken() {
        return UUID.randomUUID().toString();
    }

    // Called only for requests whose session is already authenticated. The header must be
    // non-empty and equal the token setCsrfHeader last stored in the session; a missing header, a
    // session without a token, or a mismatch throws, and doFilter turns the exception message into
    // the 401 text.
    private void checkCsrfHeader(HttpServletRequest request) throws CsrfTokenException {
        String csrfHeaderToken = request.getHeader("CSRFToken");
        if (StringUtils.isEmpty(csrfHeaderToken)) {
            log.warn("CSRF header token missing from request");
            throw new CsrfTokenException("Missing CSRF header token");
        }
        String savedCsrfToken = (String) request.getSession().getAttribute("CSRFToken");
        if (StringUtils.isEmpty(savedCsrfToken) || !savedCsrfToken.equals(csrfHeaderToken)) {
            log.warn("CSRFToken is invalid or expired");
            if (log.isDebugEnabled()) {
                log.debug("Found invalid or expired CSRFToken:" + csrfHeaderToken);
            }
            throw new CsrfTokenException("Invalid or expired CSRF header token");
        }
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String message = "Unauthorized";
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        long startTime = 0;
        if (log.isDebugEnabled()) {
            startTime = System.currentTimeMillis();
            log.debug("Received request for " + httpRequest.getRequestURI());
        }
        try {
            // Public URIs and authenticated sessions with a valid CSRF header skip the
            // authenticators, since requiresAuthentication returns false for both; otherwise
            // doAuthentication must succeed. Any exception here, including a CSRF failure or one
            // thrown further down the chain, lands in the catch and ends in a 401 carrying its
            // message.
            if (!requiresAuthentication(httpRequest, httpResponse) || doAuthentication(httpRequest, httpResponse)) {
                log.debug("Authentication successful,do further process");
                httpResponse.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                chain.doFilter(request, response);
                // Runs after the chain so a refresh flag raised while the request was handled is
                // acted on for this response.
                refreshSession(httpRequest, httpResponse);
                if (log.isDebugEnabled()) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    log.debug("Send response for " + httpRequest.getRequestURI() + " elapsed time:" + elapsedTime + " msecs");
                }
                return;
            }
        } catch (Exception e) {
            log.warn("Authentication failed,  Unexpected fault: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Authentication failed,  Unexpected fault:" + e);
            }
            message = e.getMessage();
        }
        // Reached when authentication returned false or anything threw; the message stays
        // "Unauthorized" unless an exception replaced it.
        unauthorized(httpResponse, message);
    }

    // Asks each authenticator in turn; the first non-null VDIContext becomes the session's
    // identity. An existing REST session object is reused, so its other state survives a new
    // login.
    private boolean doAuthentication(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception {
        VDIContext vdiContext;
        for (Authenticator authenticator : this.authenticators) {
            vdiContext = authenticator.authenticate(httpRequest, httpResponse);
            if (vdiContext != null) {
                log.info("Authenticated successfully by " + authenticator.getName());
                HttpSession session = httpRequest.getSession();
                SessionRestImpl restSession = (SessionRestImpl) session.getAttribute("RestSession");
                if (restSession == null) {
                    restSession = new SessionRestImpl(session);
                    session.setAttribute("RestSession", restSession);
                }
                restSession.setAuthData(new SessionAuthDataImpl(vdiContext));
                SessionContext sessionContext = new SessionContext(vdiContext);
                // The null check comes before the Boolean cast, so a session never marked as a JWT
                // token session stays unmarked.
                if (session.getAttribute("JwtTokenSession") != null && ((Boolean) session.getAttribute("JwtTokenSession")).booleanValue()) {
                    sessionContext.setJwtTokenSession(true);
                }
                // postAuthentication sees the REST session after its auth data is set but before
                // the SessionContext is stored in it.
                authenticator.postAuthentication(session, restSession);
                restSession.putSessionObject("SessionContext", sessionContext);
                String cloudAdminHeaderValue = httpRequest.getHeader(REQUIRE_CLOUD_ADMIN_PRIVILEGE_HEADER);
                // Boolean.valueOf gives true only for "true" ignoring case; an absent header gives
                // false, so "TRUE" requires the privilege and "yes" does not.
                boolean requireCloudAdminPrivilege = Boolean.valueOf(cloudAdminHeaderValue).booleanValue();
                if (requireCloudAdminPrivilege) {
                    if (!isCloudServicePrivilegePresent(vdiContext)) {
                        // Returning false makes doFilter answer 401; unlike the no-authenticator
                        // case, the not-authenticated header is not set.
                        return false;
                    }
                    sessionContext.setRequireCloudAdminPrivilege(true);
                }
                refreshSession(httpRequest, httpResponse);
                return true;
            }
        }
        // Only reached when every authenticator returned null, including when the list is empty.
        httpResponse.setHeader("X-VDM-NotAuthenticated", "1");
        return false;
    }

    // Flattens the privilege sets of every entry in the effective-privilege map and reports
    // whether any is CLOUD_ADMIN; an empty map or empty sets give false.
    private boolean isCloudServicePrivilegePresent(VDIContext vdiContext) throws ADAMServerException {
        MyPermission userPermission = PermissionManager.getInstance().getMyPermissions(vdiContext);
        Map<String, Set<AdminPrivilege>> userEffectivePrivileges = userPermission.getEffectivePrivileges();
        Collection<Set<AdminPrivilege>> privileges = userEffectivePrivileges.values();
        return privileges.stream().flatMap(Collection::stream)
                .anyMatch(privilege -> privilege == AdminPrivilege.CLOUD_ADMIN);
    }

    private void unauthorized(HttpServletResponse response, String message) throws IOException {
        response.sendError(401, message);
        response.getWriter().append(message);
    }

    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String requestUri = request.getRequestURI();
        // Only one trailing slash is removed: ".../domain/list/" matches the public entry,
        // ".../domain/list//" does not.
        if (requestUri.endsWith("/")) {
            requestUri = requestUri.substring(0, requestUri.length() - 1);
        }
        for (String uri : unprotectUris) {
            if (requestUri.equalsIgnoreCase(uri)) {
                return false;
            }
        }
        // The login path always goes to the authenticators, even for an authenticated session, so
        // a new login replaces the session's auth data.
        if (requestUri.equalsIgnoreCase("/view-vlsi/rest/v1/login")) {
            return true;
        }
        boolean sessionAuthenticated = isSessionAuthenticated(request);
        if (sessionAuthenticated) {
            // A CSRF failure throws out of this method rather than returning, so an authenticated
            // session without the right token is rejected, not re-authenticated.
            checkCsrfHeader(request);
            return false;
        }
        return true;
    }

    private boolean isSessionAuthenticated(HttpServletRequest request) {
        HttpSession httpSession = request.getSession(false);
        if (httpSession == null) {
            return false;
        }
        RestSessionInfo restSession = (RestSessionInfo) httpSession.getAttribute("RestSession");
        // A REST session that exists but reports itself unauthenticated counts the same as no
        // session.
        return restSession != null && restSession.isAuthenticated();
    }

    // Does nothing unless an HTTP session holding a REST session exists and that REST session's
    // refresh flag is set.
    private void refreshSession(HttpServletRequest request, HttpServletResponse response) {
        HttpSession httpSession = request.getSession(false);
        if (httpSession == null) {
            return;
        }
        SessionRestImpl restSession = (SessionRestImpl) httpSession.getAttribute("RestSession");
        if (restSession == null) {
            return;
        }
        boolean needToRefresh = restSession.getRefreshSessionFlag();
        if (!needToRefresh) {
            return;
        }
        // Replace the HTTP session with a fresh one carrying over the REST session state
        httpSession.removeAttribute("RestSession");
        // The attribute was removed first so RestSessionListener finds no REST session on the
        // dying session and neither logs a logoff nor closes the state being carried over.
        httpSession.invalidate();
        // getSession() after invalidate creates the new session; the new SessionRestImpl is built
        // from the old one.
        HttpSession newHttpSession = request.getSession();
        newHttpSession.setAttribute("RestSession", new SessionRestImpl(newHttpSession, restSession));
        // Each new session gets a new CSRF token, so the client must take the one from this
        // response for its next call.
        setCsrfHeader(request, response);
        newHttpSession.setMaxInactiveInterval(this.config.getSessionLifetime());
        // Added only if absent because refreshSession can run both inside doAuthentication and
        // after the chain for the same response.
        if (response.getHeader("X-VDM-APISessionTimeout") == null) {
            response.addHeader("X-VDM-APISessionTimeout", Integer.toString(newHttpSession.getMaxInactiveInterval()));
        }
        response.addHeader("X-VDM-ConsoleSessionTimeout", Integer.toString(this.config.getConsoleSessionTimeout()));
    }

    // Stores a random UUID as the session's CSRF token and returns it in the response header of
    // the same name; getSession() creates a session if none exists. Each call replaces the
    // previous token, so only the latest passes checkCsrfHeader.
    public static void setCsrfHeader(HttpServletRequest request, HttpServletResponse response) {
        String newCsrfToken = newCsrfHeaderToken();
        request.getSession().setAttribute("CSRFToken", newCsrfToken);
        response.addHeader("CSRFToken", newCsrfToken);
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }
}
