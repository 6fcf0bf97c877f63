/*
 * Authenticates portal users against RADIUS servers as a stage of the common authentication filter
 * base. Settings come from directory attributes, read on init and again on reconfigure events: the
 * enable flag, the name-mapping mode, Windows single sign-on, and the authenticator entry that
 * lists the servers. authenticate sends the posted username and decrypted passcode to the active
 * server and handles accept, reject, challenge and timeout replies, switching to another server
 * for a second try after a failover. Per-user progress lives in a RadiusAuthSessionState kept on
 * the HTTP session, including the challenge state and a held Windows password, and
 * checkStillAuthenticated removes it once an exchange has finished.
 */
package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.broker.radius.RadiusAuthSessionState;
import com.solbevo.vdi.broker.radius.RadiusAuthState;
import com.solbevo.vdi.broker.radius.RadiusConfig;
import com.solbevo.vdi.broker.radius.RadiusServerConfig;
import com.solbevo.vdi.broker.radius.ServerType;
import com.solbevo.vdi.broker.radius.service.RadiusClient;
import com.solbevo.vdi.broker.radius.service.RadiusException;
import com.solbevo.vdi.broker.radius.service.RadiusResponse;
import com.solbevo.vdi.broker.radius.service.impl.RadiusClientImpl;
import com.solbevo.vdi.commonutils.StringUtil;
import com.solbevo.vdi.commonutils.Truncate;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.UnknownHostException;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.MessageBundle;
import net.calvero.portal.filters.NextGenWinAuthFilter;
import net.calvero.portal.filters.CalveroAuthFilter;

import com.solbevo.vdi.ob.broker.LocalizedMessageSource;

import org.apache.commons.lang3.StringUtils;

public class RadiusAuthFilter extends CalveroAuthFilter {
    private static final Logger logger = Logger.getLogger(RadiusAuthFilter.class);
    /**
     * Static, so the last loadSettings run by any instance sets the value that every instance
     * returns from shouldAuthenticate; it stays false until settings load.
     */
    public static boolean radiusEnabled = false;

    private RadiusConfig radiusConfig = null;
    private RadiusServerConfig activeServer = null;
    /**
     * True only for name-mapping mode 1; then the shared UID and the Windows SSO username come
     * from the server's mapped form of the name rather than the typed one.
     */
    private boolean mappedNameFromServer = false;
    private boolean windowsSsoEnabled = false;
    /**
     * Minimum wall time of a failed authenticate call. When the RADIUS exchange finishes sooner,
     * the thread sleeps for the rest, so a quick reject and a slow one take about the same time.
     */
    private int failureDelayMillis = 15000;
    /**
     * Passed to each RadiusClientImpl created in authenticate; it is read from
     * pae-basicMSCHAPv2Validation only while RADIUS is enabled.
     */
    private boolean basicMschapV2Validation = false;

    public static String getRadiusAuthType() {
        return "RADIUS";
    }

    @Override
    public String getAuthType() {
        return getRadiusAuthType();
    }

    public RadiusAuthFilter() {
        logger.debug("Instantiating RADIUS filter");
    }

    @Override
    protected final boolean shouldAuthenticate(HttpServletRequest request) {
        return radiusEnabled;
    }

    @Override
    public final String getRequestedAuthType(HttpServletRequest request) {
        String authType = null;

        // getAuthType returns "RADIUS", so the parameter checked is authType-RADIUS; a value of
        // true in any letter case selects this filter's own type.
        final String paramName = "authType-" + getAuthType();
        final String yes = request.getParameter(paramName);
        if ("true".equalsIgnoreCase(yes)) {
            authType = getAuthType();
        } else {
            // These parameter names are tied to the markup of the login page.
            if ("true".equalsIgnoreCase(request.getParameter("authType-securid-passcode"))) {
                authType = "securid-passcode";
            } else if ("true".equalsIgnoreCase(request.getParameter("authType-securid-nexttokencode"))) {
                authType = "securid-nexttokencode";
            }
        }
        // Null means no type handled here was requested. authenticate and canContinueSession pair
        // it with hasAuthTypeParameter to tell an unknown type apart from no request at all.
        return authType;
    }

    @Override
    public void init(FilterConfig config) {
        super.init(config);
        loadSettings();
    }

    /**
     * Rebuilds the filter's flags from the server entry; synchronized so a reconfigure event and
     * init cannot interleave their writes. A directory error leaves every earlier value in place,
     * while a missing entry switches both RADIUS and the shared UID off.
     */
    private synchronized void loadSettings() {
        logger.debug("Updating RADIUS auth settings");
        final Attributes attrs;
        try {
            attrs = fetchRadiusAttributes();
        } catch (NamingException ne) {
            logger.error("Problem getting RADIUS config", ne);
            return;
        }
        if (attrs == null) {
            radiusEnabled = false;
            sharedUidEnabled = false;
            return;
        }

        // Enabled filter
        final Attribute enabledAttr = attrs.get("pae-RADIUSEnabled");
        radiusEnabled = isAttributeEnabled(enabledAttr);

        // Disable if SecurID is also enabled
        final Attribute securIdEnabledAttr = attrs.get("pae-SecurIDEnabled");
        // The two token mechanisms exclude each other. When the other token attribute is enabled,
        // RADIUS stays off even if its own attribute says on, and an error is logged.
        if (isAttributeEnabled(securIdEnabledAttr)) {
            radiusEnabled = false;
            logger.error("Disabling RADIUS authentication because SecurID is also enabled");
        }

        // shared UID settings for Windows single sign on

        int sharedUidMode = Util.parseIntAttr(attrs, "pae-RADIUSNameMapping", 0);
        // Mode 0, which is also the default passed in, turns the shared UID off. Mode 1 enables it
        // with the server-mapped name. Any other positive value, such as 2, enables it with the
        // name as typed.
        sharedUidEnabled = sharedUidMode > 0;
        mappedNameFromServer = (1 == sharedUidMode);
        final Attribute winSSOAttr = attrs.get("pae-RADIUSWindowsSSO");
        windowsSsoEnabled = isAttributeEnabled(winSSOAttr);

        // The authenticator DN and the MSCHAPv2 flag are read only while RADIUS is on; otherwise
        // radiusConfig and activeServer keep what they held.
        if (radiusEnabled) {
            final Attribute rdnAttr = attrs.get("pae-RADIUSConfigDN");
            // Without a config DN there is no server to talk to, so RADIUS is switched off here
            // instead of failing later in authenticate.
            if (rdnAttr == null) {
                radiusEnabled = false;
                logger.error("RADIUS is enabled but no authenticator was set");
                return;
            }
            String rdn;
            try {
                rdn = (String) rdnAttr.get();
            } catch (NamingException ex) {
                logger.error("Could not get autthenticator name, RADIUS disabled");
                radiusEnabled = false;
                return;
            }
            final Attribute autheAttr = attrs.get("pae-basicMSCHAPv2Validation");
            basicMschapV2Validation = isAttributeEnabled(autheAttr);
            loadAuthenticator(rdn);
        }
    }

    /**
     * Loads the authenticator entry named by the DN and makes its PRIMARY server active. A missing
     * entry or an empty server list switches RADIUS off. A directory error only logs and keeps the
     * previous radiusConfig and activeServer, because the assignment never runs when the call
     * throws.
     */
    private synchronized void loadAuthenticator(final String rdn) {
        try {
            radiusConfig = loadRadiusConfig(rdn);
            if (radiusConfig == null) {
                radiusEnabled = false;
                logger.error("could not retrieve aunthenticator information, RADIUS disabled");
                return;
            } else if (0 == radiusConfig.getServers().size()) {
                radiusEnabled = false;
                logger.error("authenticator " + rdn + " has no servers defined, RADIUS disabled");
                return;
            }
            // Each reload resets to the primary, undoing any switch that initServerRdn made during
            // earlier requests.
            activeServer = radiusConfig.getServer(ServerType.PRIMARY);
        } catch (NamingException e) {
            logger.error("Could not load authenticator with name: " + rdn);
        }
    }

    /**
     * Reads only the six listed attributes from the broker server's own entry. The context is
     * closed in finally on success and on failure, and errors are logged and rethrown for
     * loadSettings to handle.
     */
    private synchronized Attributes fetchRadiusAttributes() throws NamingException {
        LdapContext ctx = null;
        try {
            ctx = ldapContextManager.getLdapContext();
            final String[] attrs = {"pae-SecurIDEnabled", "pae-RADIUSEnabled", "pae-RADIUSNameMapping",
                    "pae-RADIUSWindowsSSO", "pae-RADIUSConfigDN", "pae-basicMSCHAPv2Validation"};

            final String rdn = getServerRdn();
            return ctx.getAttributes(rdn, attrs);
        } catch (NamingException ne) {
            logger.error("Error getting RADIUS attributes", ne);
            throw ne;
        } finally {
            Util.closeContext(ctx, true);
        }
    }

    private synchronized RadiusConfig loadRadiusConfig(final String rdn) throws NamingException {
        LdapContext ctx = null;
        RadiusConfig config = null;
        try {
            ctx = ldapContextManager.getLdapContext();

            // The stored value is a full DN, while the pooled context takes names relative to its
            // base DN, so it is converted first.
            final String relativeDN = Util.dnToRdn(rdn, ldapContextManager.getBaseDN());
            final Attributes attrs = ctx.getAttributes(relativeDN);

            // A null attribute set leaves config null, which loadAuthenticator treats as a missing
            // authenticator.
            if (attrs != null)
                config = RadiusConfig.fromAttributes(attrs);
        } catch (NamingException ne) {
            logger.error("Error getting RADIUS attributes", ne);
            throw ne;
        } finally {
            Util.closeContext(ctx, true);
        }
        return config;
    }

    /**
     * Chooses the failover target. With more than one server, the first list entry that is
     * non-null and is not the current active object becomes active. For a list [P, S], active P
     * becomes S and active S becomes P. With one server or none it returns false and leaves
     * activeServer unchanged.
     */
    private synchronized boolean initServerRdn() {
        boolean itWorkedOut = false;
        if (radiusConfig.getServers().size() > 1) {
            final List<RadiusServerConfig> list = radiusConfig.getServers();
            for (RadiusServerConfig rsc : list) {
                if (null != rsc && rsc != activeServer) {
                    itWorkedOut = true;
                    activeServer = rsc;
                    break;
                }
            }
        } else {
            logger.debug("changeActiveServer: no server to switch over to");
        }
        return itWorkedOut;
    }

    /**
     * Runs on every request. Once an exchange has ended (denied, authenticated, or the accounting
     * session opened or closed), the state is dropped from the session so the next login starts
     * fresh. A pending state such as NEXT_CODE_REQUIRED is kept.
     */
    @Override
    public final void checkStillAuthenticated(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null)
            return;

        RadiusAuthSessionState authState = (RadiusAuthSessionState) session
                .getAttribute("radius.RadiusAuthSessionState");
        if (authState != null) {
            if (RadiusAuthState.ACCESS_DENIED == authState.getState()
                    || RadiusAuthState.RADIUS_AUTHENTICATED == authState.getState()
                    || RadiusAuthState.SESSION_CLOSED == authState.getState()
                    || RadiusAuthState.SESSION_OPEN == authState.getState()) {
                session.removeAttribute("radius.RadiusAuthSessionState");
            }
        }
    }

    /**
     * Publishes the authenticator's labels as request attributes for the login page; nothing is
     * set until an authenticator has loaded.
     */
    @Override
    protected final void prepareAuthentication(HttpServletRequest request) {
        if (radiusConfig != null) {
            String label = radiusConfig.getLabel();

            if (StringUtils.isBlank(label)) {
                final MessageBundle msgs = LocalizedMessageSource.getMessages(request, "default");
                // A blank configured label falls back to the localized default message, which
                // itself falls back to "two-factor".
                label = msgs.getMessage("login.radius.defaultlabel", "two-factor");
                if (logger.isDebugEnabled())
                    logger.debug("Using default label from default/login.radius.defaultlabel");
            }

            // Logs the configured label, so a blank value shows here even though the page receives
            // the fallback.
            if (logger.isDebugEnabled()) {
                logger.debug("Setting label(\'" + radiusConfig.getLabel() + "\') and sub type (\'"
                        + radiusConfig.getSubType() + "\') in request");
            }
            request.setAttribute("RADIUSSubType", radiusConfig.getSubType());
            request.setAttribute("RADIUSLabel", label);
            request.setAttribute("RADIUSUsernameLabel", radiusConfig.getUsernameLabel());
            request.setAttribute("RADIUSPasscodeLabel", radiusConfig.getPasscodeLabel());
        }
    }

    /**
     * After the rest of the chain has run, an authenticated state moves on to an open session, but
     * only when a PAEContext can be built from the request.
     */
    @Override
    protected final void postChainProcessing(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null)
            return;

        RadiusAuthSessionState authState = (RadiusAuthSessionState) session
                .getAttribute("radius.RadiusAuthSessionState");
        if (authState != null) {
            if (RadiusAuthState.RADIUS_AUTHENTICATED == authState.getState()) {
                final PAEContext ctx = PAEContext.fromRequest(request);
                if (ctx != null)
                    authState.openSession();
            }
        }
    }

    /**
     * Decrypts both posted fields. During a challenge (state NEXT_CODE_REQUIRED), a non-empty
     * token code replaces the passcode, so the second factor is what gets sent. try-with-resources
     * closes both DestroyableString holders before the plain-text result is returned.
     */
    private static String resolvePasscode(RadiusAuthSessionState authState, HttpServletRequest request,
            final String authType) {
        String password;
        String tokenCode;

        try (DestroyableString passcode = Utils.getDecryptedParameter(request, authType, "passcode");
                final DestroyableString nextCode = Utils.getDecryptedParameter(request, authType, "tokencode")) {
            password = SecurityManagerUtil.decryptAsText(passcode);
            tokenCode = SecurityManagerUtil.decryptAsText(nextCode);

            if (authState != null && authState.getState() == RadiusAuthState.NEXT_CODE_REQUIRED
                    && tokenCode != null && tokenCode.length() > 0) {
                password = tokenCode;
            }
        }

        return password;
    }

    /**
     * Hands the RADIUS-checked credentials to the Windows authentication filter by adding its
     * parameters to the wrapped request. Nothing happens when the session marks the client as
     * lacking RADIUS SSO, or when the request is not a ReqWrapper, since only that type offers
     * addParameter.
     */
    private void saveWindowsSsoCredentials(String username, String password, RadiusAuthSessionState authState,
            HttpServletRequest request) {
        String domain;
        boolean useSso = !"true".equals(request.getSession(true).getAttribute("radius.RadiusSSONotSupported"));
        if (useSso) {
            if (request instanceof ReqWrapper) {
                // save password for use by Windows authentication filter
                final ReqWrapper req = (ReqWrapper) request;
                if (logger.isDebugEnabled()) {
                    logger.debug("Saving password for user " + username + " for use by Windows authentication filter");
                }

                final String[] result = username.split("\\\\");
                if (2 == result.length) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Splitting \'" + Truncate.truncateUserName(username) + "\' into domain \'"
                                + Truncate.truncateUserName(result[0]) + "\' and username \'"
                                + Truncate.truncateUserName(result[1]) + "\'");
                    }
                    domain = result[0];
                    username = result[1];

                    // populate domain
                    if (StringUtils.isNotBlank(domain)) {
                        putAuthParam(req, NextGenWinAuthFilter.getWinAuthType(), "domain",
                                domain);
                    }

                    // Only the domain-stripped name is stored as the shared UID on this path.
                    storeSharedUidIfEnabled(username, request.getSession(true));
                }

                // populate username
                putAuthParam(req, NextGenWinAuthFilter.getWinAuthType(),
                        "username", username);

                // populate password
                if (authState.hasWindowsPassword()) {
                    // A password held since a challenge round is the first-factor password, so it
                    // is forwarded in place of the token code that was sent last.
                    password = authState.getWindowsPassword();
                }

                putAuthParam(req, NextGenWinAuthFilter.getWinAuthType(),
                        "password", password);
                // Adds the authType flag for the Windows type in the same authType-<type>=true
                // form that this filter reads for its own type.
                req.addParameter("authType-" + NextGenWinAuthFilter.getWinAuthType(), "true");
            }
        } else {
            logger.debug("Client does not support RADIUS SSO");
        }
    }

    /**
     * Follows the same backslash rule as saveWindowsSsoCredentials: only a split into exactly two
     * parts returns the second part.
     */
    private static String stripDomain(String username) {
        final String[] result = username.split("\\\\");
        if (2 == result.length) {
            // override the username with the split one
            username = result[1];
        }
        return username;
    }

    private static void putAuthParam(ReqWrapper rw, String authType, String param, String value) {
        // Parameter names are the hyphen-joined type and field, the same shape that
        // getHyphenatedParameter reads.
        rw.addParameter(CalveroAuthFilter.joinWithHyphen(authType, param), value);
    }

    /**
     * Handles one login post. A missing or unknown type returns early, and an already
     * authenticated session returns unless re-authentication applies. Otherwise the credentials go
     * to the active server, and the reply leads to success, a challenge for the next code, or
     * denial after the failure delay. Once the name and passcode checks are reached, the username
     * ends up in the radiusUser request attribute.
     */
    @Override
    public final void authenticate(HttpServletRequest request) {
        String password;
        String username;
        final String authType = getRequestedAuthType(request);
        final HttpSession session = request.getSession(true);

        if (authType == null) {
            // An "authType-" parameter is present, but it names no type handled here.
            if (hasAuthTypeParameter(request)) {
                logger.debug("RADIUS authentication: incorrect auth type requested");
                // messageKey reports the error to the login page.
                request.setAttribute("messageKey", "filters.auth.incorrect.type");
            }
            return;
        }

        if (isAlreadyAuthenticated(session)) {
            // Re-authentication continues only when the multi-factor re-auth setting is on and
            // either RADIUS is enabled or the session already carries a radiusUser.
            if ((!radiusEnabled && session.getAttribute("radiusUser") == null)
                    || !CommonConfiguration.getCommonConfiguration().getEnableMultiFactorReAuth()) {
                return;
            }
        }

        RadiusAuthSessionState authState = (RadiusAuthSessionState) session
                .getAttribute("radius.RadiusAuthSessionState");
        // The state object is created once per session and stored at once, so later steps and
        // denyAccess update the same instance.
        if (authState == null) {
            authState = new RadiusAuthSessionState();
            session.setAttribute("radius.RadiusAuthSessionState", authState);
        }

        username = getHyphenatedParameter(request, authType, "username");
        // A challenge follow-up may post only the code, so the name saved with the challenge is
        // used instead.
        if (StringUtils.isBlank(username) && authState != null) {
            username = authState.getUsername();
        }

        // Kept aside because the final radiusUser attribute is taken from this value, or from the
        // request's username attribute when it is null.
        final String auditableUsername = username;
        final String auditableDisplayUsername = Truncate.truncateUserName(username);
        password = resolvePasscode(authState, request, authType);

        // A missing or empty name or passcode never reaches a server. It is denied at once with
        // the wrong-state event and without the failure delay.
        if (username == null || password == null || username.length() <= 0 || password.length() <= 0) {
            logger.warn("Wrong state / request parameter combination unknown. RADIUS authentication failed.");
            denyAccess(request, authState, username, EventType.BROKER_USER_AUTHFAILED_RADIUS_WRONG_STATE);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("RADIUS authentication: user credentials supplied for user "
                        + auditableDisplayUsername);
            }
            // A mismatch with the shared UID already in the session ends the request with a
            // message only, with no deny event and no delay.
            if (!isSharedUidMatch(username, session)) {
                request.setAttribute("messageKey", "filters.auth.win.usernames.dontmatch");
                return;
            } else {
                // true once the request was accepted or answered with a challenge
                boolean authenticationSuccessful = false;
                // true after switching to another server, which allows one more attempt
                boolean failedOver = false;
                int attemptCount = 0;
                // Event used if the loop ends without success. A reject during a challenge changes
                // it to the challenge-response event.
                EventType eventType = EventType.BROKER_USER_AUTHFAILED_RADIUS_ACCESS_DENIED;
                final long startTime = System.currentTimeMillis();

                // Repeats only after a failover, and attemptCount caps it at two passes. For
                // example, the first try times out, the other server becomes active and the count
                // is 1, so a second try runs; if that also times out, the count of 2 ends the
                // loop. failedOver is not reset between passes, so the count alone ends the second
                // pass.
                do {
                    byte[] radiusSessionState = null;
                    logger.debug("RADIUS authentication attempt #" + attemptCount);

                    try {
                        final RadiusClient radius = RadiusClientImpl.create(activeServer, basicMschapV2Validation);
                        attemptCount++;

                        // A stored session id means this post answers a challenge, so the server's
                        // State value is sent back with the new code.
                        if (authState.hasRadiusSessionId()) {
                            radiusSessionState = authState.getRadiusSessionId();
                            if (logger.isDebugEnabled())
                                logger.debug("RADIUS session state: " + radiusSessionState.toString());
                        }

                        // The active server's own name mapping is applied before the name is sent.
                        final RadiusResponse radiusResp = radius.authenticate(
                                activeServer.mapUsername(username), password, radiusSessionState);
                        if (logger.isDebugEnabled()) {
                            logger.debug(
                                    Integer.toString(radiusResp.getConnectionAttempts())
                                            + " connection attempt(s) to "
                                            + activeServer.getHostname());
                        }

                        switch (radiusResp.getType()) {
                            case ACCEPT: {
                                logger.debug("authentication successfull");
                                authenticationSuccessful = true;
                                // On success the steps run in this order: mark the type used,
                                // request the domain list, refresh the context's authentication,
                                // reset the failure count, then store the shared UID.
                                markAuthTypeUsed(session);
                                requestDomainList(session);
                                final PAEContext context = PAEContext.fromSession(session);
                                if (context != null) {
                                    context.refreshAuthentication();
                                }
                                resetFailCount(request);
                                // In mapping mode 1 the server-mapped name is stored, otherwise
                                // the typed one; stripDomain removes any domain prefix in both
                                // cases.
                                if (mappedNameFromServer)
                                    storeSharedUidIfEnabled(stripDomain(activeServer.mapUsername(username)),
                                            session);
                                else
                                    storeSharedUidIfEnabled(stripDomain(username), session);

                                // Accounting starts with a fresh session id from this client, and
                                // the state is written back to the session so the change is kept.
                                if (activeServer.isAccountingEnabled()) {
                                    final Long nextSessionId = radius.nextSessionId();
                                    authState.startAccounting(radiusConfig, activeServer, username, nextSessionId);
                                    session.setAttribute("radius.RadiusAuthSessionState", authState);
                                }

                                final String customAttrWindowsPassword = radiusResp.getCustomAttr();

                                // A Windows password returned in the reply's custom attribute
                                // triggers forwarding even when Windows SSO is off. It replaces
                                // both the passcode and any password held from a challenge; the
                                // held one is cleared first so saveWindowsSsoCredentials does not
                                // pick it up.
                                if (windowsSsoEnabled || (customAttrWindowsPassword != null
                                        && !customAttrWindowsPassword.isEmpty())) {
                                    logger.debug("Windows SSO enabled or password in custom attribute");
                                    // if we got the password from custom
                                    // attribute use it to forward on
                                    if (customAttrWindowsPassword != null
                                            && !customAttrWindowsPassword.isEmpty()) {
                                        password = customAttrWindowsPassword;
                                        authState.setWindowsPassword(null);
                                        logger.debug("Stored password from custom attribute");
                                    }

                                    if (mappedNameFromServer)
                                        saveWindowsSsoCredentials(activeServer.mapUsername(username), password,
                                                authState, request);
                                    else
                                        saveWindowsSsoCredentials(username, password, authState, request);
                                    request.setAttribute("force.login.on.password.expired", "true");
                                }
                                // Cleared only after saveWindowsSsoCredentials has read it, so a
                                // held first-factor password is used once and does not outlive the
                                // successful login.
                                authState.setWindowsPassword(null);
                            }
                            break;

                            case REJECT:
                                logger.debug("authentication rejected");
                                // A reject while a challenge is pending means the next code was
                                // refused, which is reported with its own event type.
                                if (RadiusAuthState.NEXT_CODE_REQUIRED == authState.getState()) {
                                    eventType = EventType.BROKER_USER_AUTHFAILED_RADIUS_CHALLENGE_RESPONSE_REJECTED;
                                }
                                break;

                            case CHALLENGE:
                                logger.debug("authentication challenge");

                                // A challenge without a State value cannot be continued, so it is
                                // treated as a failure, with the delay and the denial.
                                if (radiusResp.hasState()) {
                                    synchronized (authState) {
                                        // Counted as success so that no delay or denial follows;
                                        // the user is sent back to the login page with the
                                        // next-code message and the server's prompt.
                                        authenticationSuccessful = true;
                                        storeSharedUidIfEnabled(stripDomain(username), session);
                                        authState.setUsername(username);
                                        authState.setRadiusSessionId(radiusResp.getState());
                                        authState.setState(RadiusAuthState.NEXT_CODE_REQUIRED);
                                        request.setAttribute("messageKey",
                                                "filters.auth.securid.nexttokencode");

                                        final String msg = radiusResp.getMessage();
                                        final String wrappedMsg;
                                        // The prompt is set only when it is still non-blank after
                                        // xmlSanitizeString.
                                        if (StringUtils.isNotBlank(wrappedMsg = StringUtil
                                                .xmlSanitizeString(msg))) {
                                            request.setAttribute("RADIUSChallengeString", wrappedMsg);
                                        }

                                        // The first-factor password is kept for the later accept,
                                        // and only when none is held yet, so a second challenge
                                        // round does not overwrite it with a token code.
                                        if (windowsSsoEnabled) {
                                            if (!authState.hasWindowsPassword()) {
                                                if (logger.isDebugEnabled()) {
                                                    logger.debug("Temporarily saved password for user "
                                                            + auditableDisplayUsername);
                                                }
                                                authState.setWindowsPassword(password);
                                            }
                                        }
                                        session.setAttribute("radius.RadiusAuthSessionState", authState);
                                        setKeepSessionId(request);
                                    }
                                }
                                break;

                            case TIMEOUT: {
                                logger.warn("Received timeout");
                                // On timeout the next server becomes active. A failover event is
                                // sent only when a switch happened during the first attempt; every
                                // other case reports that all servers failed, naming the server
                                // that just timed out.
                                final RadiusServerConfig failedServer = activeServer;
                                failedOver = initServerRdn();
                                if (failedOver && attemptCount < 2) {
                                    sendFailoverEvent(activeServer, failedServer);
                                } else {
                                    sendAllServersFailedEvent(radiusConfig, failedServer);
                                }
                            }
                            break;

                            case FAILED:
                                logger.debug("authentication failure (not timeout)");
                                break;

                            default:
                                logger.error("Unexpected RADIUS response type");
                                break;
                        }
                    } catch (RadiusException rex) {
                        if (logger.isDebugEnabled())
                            logger.debug("RADIUS failure: " + rex.getMessage());
                        // Only an unknown host triggers failover here; other client errors end the
                        // loop as plain failures. Unlike the timeout branch, a successful switch
                        // sends the failover event whatever the attempt count.
                        if (null != rex.getCause() && rex.getCause() instanceof UnknownHostException) {
                            final RadiusServerConfig failedServer = activeServer;
                            logger.warn("Unknown radius host: " + failedServer.getHostname());
                            failedOver = initServerRdn();
                            if (failedOver) {
                                sendFailoverEvent(activeServer, failedServer);
                            } else {
                                sendAllServersFailedEvent(radiusConfig, failedServer);
                            }
                        }
                    }
                } while (failedOver && (attemptCount < 2));

                final long timeSpent = System.currentTimeMillis() - startTime;
                if (logger.isDebugEnabled()) {
                    logger.debug("RADIUS authentication took " + timeSpent + " ms");
                }
                if (authenticationSuccessful == false) {
                    // With the default 15000 ms, an exchange that took 4000 ms sleeps 11000 ms
                    // more, while one that took 20000 ms gets no extra sleep. An interrupt cuts
                    // the sleep short, and the denial still follows.
                    final long delayRemaining = failureDelayMillis - timeSpent;
                    if (delayRemaining > 0) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Delaying failure response by additional " + delayRemaining
                                    + " ms");
                        }
                        try {
                            Thread.sleep(delayRemaining);
                        } catch (InterruptedException ie) {
                            logger.debug("auth fail sleep interrupted");
                        }
                    }
                    denyAccess(request, authState, auditableUsername, eventType);
                }
            }
        }

        // denyAccess puts the state's saved username on the request, so a name can still be
        // recorded here when none was posted.
        if (auditableUsername == null) {
            username = (String) request.getAttribute("username");
        } else {
            username = auditableUsername;
        }
        request.setAttribute("radiusUser", username);
    }

    /**
     * Logs and sends the failover event, naming the newly active server and the one that failed.
     */
    private void sendFailoverEvent(RadiusServerConfig activeServer,
            RadiusServerConfig failedServer) {
        logger.warn("Active RADIUS server is now " + activeServer.getHostname() + ", was "
                + failedServer.getHostname());
        final SessionEventLogger evtLogger = new SessionEventLogger();
        final Event event = evtLogger.create(EventType.BROKER_RADIUS_SERVER_FAILOVER);
        event.put(EventAttribute.PROP_RADIUS_ACTIVE_SERVER, activeServer.getHostname());
        event.put(EventAttribute.PROP_RADIUS_FAILED_SERVER, failedServer.getHostname());
        evtLogger.send(event);
    }

    /**
     * Reports total failure together with the primary and secondary hostnames. If several servers
     * share a type, the last one in the list is named; a missing type is reported as N/A.
     */
    private void sendAllServersFailedEvent(RadiusConfig radiusConfig, RadiusServerConfig failedServer) {
        logger.error("Comunication will all RADIUS servers failed. Last tried "
                + failedServer.getHostname());

        // we arrange the logs on Primary and Secondary servers
        RadiusServerConfig primary = null;
        RadiusServerConfig secondary = null;

        final List<RadiusServerConfig> servers = radiusConfig.getServers();
        for (RadiusServerConfig server : servers) {
            switch (server.getServerType()) {
                case PRIMARY:
                    primary = server;
                    break;

                case SECONDARY:
                    secondary = server;
                    break;

                default:
                    break;
            }
        }

        final SessionEventLogger evtLogger = new SessionEventLogger();
        final Event event = evtLogger.create(EventType.BROKER_RADIUS_ALL_SERVER_FAIL);
        event.put(EventAttribute.PROP_RADIUS_PRIMARY_SERVER,
                primary != null ? primary.getHostname() : "N/A");
        event.put(EventAttribute.PROP_RADIUS_SECONDARY_SERVER,
                secondary != null ? secondary.getHostname() : "N/A");
        event.put(EventAttribute.PROP_RADIUS_FAILED_SERVER, failedServer.getHostname());
        evtLogger.send(event);
    }

    /**
     * Moves the state to ACCESS_DENIED and drops the RADIUS session id, so a later post starts a
     * new exchange instead of answering an old challenge. It then records the event for the given
     * user and hands over to failAuthentication.
     */
    private void denyAccess(HttpServletRequest request, RadiusAuthSessionState authState,
            String username, EventType eventType) {
        if (logger.isDebugEnabled())
            logger.debug("Access denied for user: " + username);

        if (authState != null) {
            final HttpSession session = request.getSession(true);
            authState.setState(RadiusAuthState.ACCESS_DENIED);
            authState.setRadiusSessionId(null);
            session.setAttribute("radius.RadiusAuthSessionState", authState);
            request.setAttribute("username", authState.getUsername());
        }

        final SessionEventLogger ev = new SessionEventLogger();
        ev.logRequestUser(request, username);
        ev.createAndSend(eventType);
        failAuthentication(request);
    }

    /**
     * Handles change notifications. A Properties change at or under this server's entry reloads
     * all settings; an Authenticator change under the loaded authenticator's DN reloads only that
     * authenticator. The target and server DNs are normalised before the prefix test.
     */
    @Override
    protected final void reconfigure(String id, PropertyBag bag) {
        final String category = bag.get("Category", "");
        final String target = Util.normaliseDN(bag.get("Target", ""));
        final String server = Util.normaliseDN(getServerRdn());

        if ("Properties".equalsIgnoreCase(category) && target.startsWith(server)) {
            loadSettings();

        } else if (radiusConfig != null) {
            if ("Authenticator".equalsIgnoreCase(category) && target.startsWith(radiusConfig.getRdn())) {
                logger.debug("Reloading authenticator: " + target);
                // The changed target DN itself is passed on, and loadAuthenticator makes its
                // primary server active again.
                loadAuthenticator(target);
            }
        }
    }

    @Override
    protected final boolean isSsoContinuationRequired(HttpServletRequest request) {
        // SSO continuation follows the multi-factor re-authentication setting
        return CommonConfiguration.getCommonConfiguration().getEnableMultiFactorReAuth();
    }

    @Override
    protected final void onAuthenticatedContext(PAEContext context) {
        context.markAuthenticated();
    }

    @Override
    protected final boolean canContinueSession(HttpSession session, HttpServletRequest request) {
        // A request that carries an authType parameter this filter does not handle stops the
        // session from continuing here.
        if (getRequestedAuthType(request) == null && hasAuthTypeParameter(request)) {
            return false;
        }
        return true;
    }

    /**
     * Always sets radiusUser on the session before the superclass handles the shared UID;
     * isSharedUidMatch and storeSharedUid read it back.
     */
    @Override
    protected final void storeSharedUidIfEnabled(String sharedUid, HttpSession session) {
        session.setAttribute("radiusUser", sharedUid);
        super.storeSharedUidIfEnabled(sharedUid, session);
    }

    @Override
    protected final void storeSharedUid(HttpSession session, PAEContext ctx) {
        // Copies the name last stored through storeSharedUidIfEnabled.
        session.setAttribute("sharedUID", session.getAttribute("radiusUser"));
        setIgnoreDomainCheck(session);
    }

    private void setIgnoreDomainCheck(HttpSession session) {
        // marks the session so that the domain check is skipped
        session.setAttribute("ignoreDomainCheck", "true");
    }

    @Override
    protected final void onAuthenticated(HttpServletRequest request) {
        prepareAuthentication(request);
    }

    /**
     * Without the isInitialAuth attribute, the name must exactly equal the stored radiusUser, case
     * included, unless none is stored yet. With that attribute present, any name matches.
     */
    @Override
    protected final boolean isSharedUidMatch(String username, HttpSession session) {
        final String radiusUser = (String) session.getAttribute("radiusUser");

        // The check is skipped on the initial authentication request.
        if (session.getAttribute("isInitialAuth") == null) {
            return StringUtils.isBlank(radiusUser) || radiusUser.equals(username);
        } else {
            return true;
        }
    }
}
