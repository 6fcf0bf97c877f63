package net.calvero.portal.filters;

import com.rsa.authagent.authapi.AuthSession;
import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.commonutils.Truncate;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import net.calvero.modules.securid.SecurIDHandler3;
import net.calvero.modules.securid.SecurIDState;
import net.calvero.pae.profile.model.PAEContext;

import org.apache.commons.lang3.StringUtils;

/**
 * The portal's SecurID authentication filter. Runs the securid-passcode and securid-nexttokencode
 * screens of the XML API against the SecurID agent; the user's exchange (SecurIDHandler3, which
 * holds the agent's AuthSession) stays in the HTTP session while a next tokencode is asked for.
 */
public class SecurIDAuthFilter3 extends CalveroAuthFilter {
    private static final Logger logger = Logger.getLogger(SecurIDAuthFilter3.class);

    /** Whether SecurID authentication is configured for this server. */
    public static volatile boolean securIdEnabled = false;

    private static final String HANDLER_KEY = "securid.SecurIDHandler3";
    private static final String PASSCODE_TYPE = "securid-passcode";
    private static final String NEXT_TOKENCODE_TYPE = "securid-nexttokencode";

    public SecurIDAuthFilter3() {
        logger.debug("Instantiating SecurID filter");
    }

    @Override
    public String getAuthType() {
        return "SecurID";
    }

    @Override
    protected final boolean shouldAuthenticate(HttpServletRequest request) {
        return securIdEnabled;
    }

    /**
     * The passcode screen is checked before the next tokencode screen. Returns null when neither
     * is set to "true".
     */
    @Override
    public final String getRequestedAuthType(HttpServletRequest request) {
        if ("true".equalsIgnoreCase(request.getParameter("authType-" + PASSCODE_TYPE))) {
            return PASSCODE_TYPE;
        } else if ("true".equalsIgnoreCase(request.getParameter("authType-" + NEXT_TOKENCODE_TYPE))) {
            return NEXT_TOKENCODE_TYPE;
        }
        return null;
    }

    @Override
    public void init(FilterConfig config) {
        super.init(config);
        loadSettings();
    }

    /**
     * If the LDAP read fails, the previous settings stay in force. If no attributes are returned,
     * SecurID and shared UID are both switched off.
     */
    private synchronized void loadSettings() {
        logger.debug("Updating SecurID auth settings");
        final Attributes attrs;
        try {
            attrs = fetchSecurIDAttributes();
        } catch (NamingException ne) {
            logger.error("Problem getting SecurID config", ne);
            return;
        }
        if (attrs == null) {
            securIdEnabled = false;
            sharedUidEnabled = false;
            return;
        }
        securIdEnabled = isAttributeEnabled(attrs.get("pae-SecurIDEnabled"));
        // shared UID settings for Windows single sign on
        sharedUidEnabled = Util.parseIntAttr(attrs, "pae-SecurIDNameMapping", 0) > 0;
    }

    private synchronized Attributes fetchSecurIDAttributes() throws NamingException {
        LdapContext ctx = null;
        try {
            ctx = ldapContextManager.getLdapContext();
            final String[] attrs = {"pae-SecurIDEnabled", "pae-SecurIDNameMapping"};
            return ctx.getAttributes(getServerRdn(), attrs);
        } catch (NamingException ne) {
            logger.error("Error getting SecurID attributes", ne);
            throw ne;
        } finally {
            Util.closeContext(ctx, true);
        }
    }

    /**
     * While a next tokencode is expected and a non-empty tokencode was posted, the tokencode is
     * used in place of the passcode.
     */
    private static String resolvePasscode(SecurIDHandler3 handler, HttpServletRequest request, final String authType) {
        String password;
        try (DestroyableString passcode = Utils.getDecryptedParameter(request, authType, "passcode");
                final DestroyableString nextCode = Utils.getDecryptedParameter(request, authType, "tokencode")) {
            // A screen may carry only one of the two.
            password = passcode == null ? null : SecurityManagerUtil.decryptAsText(passcode);
            final String tokenCode = nextCode == null ? null : SecurityManagerUtil.decryptAsText(nextCode);
            if (handler != null && handler.getState() == SecurIDState.NEXT_TOKENCODE && StringUtils.isNotEmpty(tokenCode)) {
                password = tokenCode;
            }
        }
        return password;
    }

    @Override
    public final void authenticate(HttpServletRequest request) {
        final String authType = getRequestedAuthType(request);
        final HttpSession session = request.getSession(true);

        if (authType == null) {
            // An "authType-" parameter is present, but it names no type handled here.
            if (hasAuthTypeParameter(request)) {
                logger.debug("SecurID authentication: incorrect auth type requested");
                request.setAttribute("messageKey", "filters.auth.incorrect.type");
            }
            return;
        }

        SecurIDHandler3 handler = (SecurIDHandler3) session.getAttribute(HANDLER_KEY);
        String username = getHyphenatedParameter(request, authType, "username");
        // A next tokencode carries no username: the exchange continues with the name it began with.
        if (StringUtils.isBlank(username) && handler != null) {
            username = handler.getUser();
        }
        final String passcode = resolvePasscode(handler, request, authType);

        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(passcode)) {
            logger.warn("Wrong state / request parameter combination unknown. SecurID authentication failed.");
            denyAccess(request, username);
        } else if (!isSharedUidMatch(username, session)) {
            request.setAttribute("messageKey", "filters.auth.win.usernames.dontmatch");
            return;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("SecurID authentication: user credentials supplied for user "
                        + Truncate.truncateUserName(username));
            }
            final int status;
            if (handler != null && handler.getState() == SecurIDState.NEXT_TOKENCODE
                    && username.equals(handler.getUser())) {
                status = handler.getUserSession().nextCode(passcode);
            } else {
                // A new exchange replaces (and so closes) any earlier one of this session.
                handler = new SecurIDHandler3(username, new AuthSession(), SecurIDState.PLEASE_LOGON);
                session.setAttribute(HANDLER_KEY, handler);
                status = handler.getUserSession().check(username, passcode);
            }

            switch (status) {
                case AuthSession.ACCESS_OK: {
                    logger.debug("authentication successful");
                    session.removeAttribute(HANDLER_KEY);
                    markAuthTypeUsed(session);
                    requestDomainList(session);
                    final PAEContext context = PAEContext.fromSession(session);
                    if (context != null) {
                        context.refreshAuthentication();
                    }
                    resetFailCount(request);
                    storeSharedUidIfEnabled(username, session);
                }
                break;

                case AuthSession.NEXT_CODE_REQUIRED:
                    logger.debug("authentication needs the next tokencode");
                    handler.setState(SecurIDState.NEXT_TOKENCODE);
                    request.setAttribute("messageKey", "filters.auth.securid.nexttokencode");
                    setKeepSessionId(request);
                    break;

                default:
                    logger.debug("authentication rejected");
                    denyAccess(request, username);
                    break;
            }
        }
        request.setAttribute("securIDUser", username);
    }

    /**
     * Drops the exchange, so the next attempt starts with a passcode again.
     */
    private void denyAccess(HttpServletRequest request, String username) {
        if (logger.isDebugEnabled())
            logger.debug("Access denied for user: " + username);

        request.getSession(true).removeAttribute(HANDLER_KEY);
        request.setAttribute("username", username);
        final SessionEventLogger ev = new SessionEventLogger();
        ev.logRequestUser(request, username);
        ev.createAndSend(EventType.BROKER_USER_AUTHFAILED_SECUREID_ACCESS_DENIED);
        failAuthentication(request);
    }

    /**
     * A change under this server's DN reloads the settings.
     */
    @Override
    protected final void reconfigure(String id, PropertyBag bag) {
        final String category = bag.get("Category", "");
        final String target = Util.normaliseDN(bag.get("Target", ""));
        if ("Properties".equalsIgnoreCase(category) && target.startsWith(Util.normaliseDN(getServerRdn()))) {
            loadSettings();
        }
    }
}
