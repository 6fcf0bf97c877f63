/*
 * Answers XML API requests from a standalone desktop's clients. doPost reads and parses a broker
 * document, applies the CSRF check, then passes each child operation in order to handle, which
 * writes one answer element into the per-request Exchange. The client's slot in the shared
 * XmlApiSessionMgr is found from the JSESSIONID cookie and carried in the Exchange. That way
 * get-configuration can create the slot and do-logout can free it for the operations after it in
 * the same document. Operations other than get-configuration, do-submit-authentication and
 * do-logout need a session logged on by an earlier do-submit-authentication; starting and killing
 * sessions are sent to the agent as JMS tasks.
 */
package com.solbevo.vdi.agent.vadc;

import com.solbevo.vdi.agent.common.SessionType;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.agent.vadc.task.KillSessionJmsTask;
import com.solbevo.vdi.agent.vadc.task.StartSessionJmsTask;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.dom4j.Element;

/**
 * The client XML API of a standalone desktop, at /broker/xml. A request is a "broker" document
 * whose children are operations; the answer is a "broker" document with one element per
 * operation, each holding a result ("ok", "partial" or "error") and, on error, an error-code and
 * error-message. get-configuration opens a session (JSESSIONID cookie); do-submit-authentication
 * logs the user on; get-launch-items lists the desktop and applications; get-desktop-connection
 * and get-application-connection start a session through the agent and return how to connect;
 * kill-session ends one; do-logout ends the XML API session.
 */
public class XmlApiServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static Logger log = Logger.getLogger(XmlApiServlet.class);
    public static final String COOKIE_NAME = "JSESSIONID";
    public static final String CSRF_HEADER = "CSRF-Token";
    /**
     * 1048576 bytes; readBody refuses anything longer.
     */
    private static final int MAX_REQUEST_BYTES = 1024 * 1024;
    /**
     * Echoed in the reply's version attribute when the request has no version attribute or an
     * empty one.
     */
    private static final String DEFAULT_VERSION = "15.0";

    private final transient XmlApiJmsHandler jmsHandler;
    private final transient XmlApiConfig config;

    public XmlApiServlet(XmlApiJmsHandler jmsHandler, XmlApiConfig config) {
        this.jmsHandler = jmsHandler;
        this.config = config;
    }

    /**
     * Per request state: the client's session slot (-1 for none) and the reply being built.
     */
    private static class Exchange {
        /**
         * Updated while a request's operations run, so a slot created or freed by one operation is
         * what the next one sees.
         */
        int sessionIndex = -1;
        /**
         * True only when getConfiguration allocated a slot in this request; doPost then sets the
         * cookie.
         */
        boolean newSession = false;
        final StringBuilder reply = new StringBuilder();
        /**
         * Kept for the client address stored at authentication.
         */
        HttpServletRequest request;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String body = readBody(req);
        // A null from readBody means the body passed the size limit, which is answered with 413.
        if (body == null) {
            resp.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
            return;
        }
        Element root;
        try {
            root = XmlUtils.getRootElementFromXmlString(body);
        } catch (XmlUtils.XmlUtilsException e) {
            log.error("Invalid XML API request: " + e.getMessage());
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid XML");
            return;
        }
        if (!"broker".equals(root.getName())) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a broker request");
            return;
        }
        Exchange ex = new Exchange();
        ex.request = req;
        // The cookie value is null when the request carries no JSESSIONID; the code after this
        // treats a null session entry as no session.
        ex.sessionIndex = XmlApiSessionMgr.GetInstance().sessionGetID(cookieValue(req));
        XmlApiSession session = XmlApiSessionMgr.GetInstance().getSessionEntry(ex.sessionIndex);
        // With CSRF protection on and a session found, the whole request is refused with 403
        // before any operation runs when constTimeStrDiff on the stored token and the CSRF-Token
        // header gives false. A document whose only operation is get-configuration is let through
        // regardless.
        if (session != null && config.isVadcCSRFProtectionEnabled()
                && !XmlApiUtils.constTimeStrDiff(session.getCsrfToken(), req.getHeader(CSRF_HEADER))
                && !isOnly(root, "get-configuration")) {
            log.warn("XML API request without a valid CSRF token");
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String version = StringUtils.defaultIfEmpty(root.attributeValue("version"), DEFAULT_VERSION);
        for (Element op : root.elements()) {
            // Each operation has its own try, so an exception answers that one operation with
            // INTERNAL_ERROR and the ones after it still run.
            try {
                handle(op, ex);
            } catch (Exception e) {
                log.error("XML API operation " + op.getName() + " failed: " + Utils.printExceptionStack(e));
                error(ex, answerTag(op.getName()), "INTERNAL_ERROR", "The operation failed");
            }
        }
        // Looked up again because the operations may have allocated or freed the slot.
        XmlApiSession current = XmlApiSessionMgr.GetInstance().getSessionEntry(ex.sessionIndex);
        // The cookie is sent only for a slot made by this request, marked Secure and HttpOnly,
        // with path / so it covers the whole site.
        if (ex.newSession && current != null) {
            Cookie cookie = new Cookie(COOKIE_NAME, current.getJSessionID());
            cookie.setSecure(true);
            cookie.setHttpOnly(true);
            cookie.setPath("/");
            resp.addCookie(cookie);
            if (config.isVadcCSRFProtectionEnabled()) {
                // A fresh token, from the same generator as session ids, is issued only together
                // with a new session.
                current.setCsrfToken(XmlApiSessionMgr.GetNewSessionId());
            }
        }
        // Any session holding a token gets it back in this header on every reply.
        if (current != null && current.getCsrfToken() != null) {
            resp.setHeader(CSRF_HEADER, current.getCsrfToken());
        }
        resp.setContentType("text/xml;charset=UTF-8");
        // The status is 200 even when operations failed; failures are reported per operation in
        // the body.
        resp.setStatus(HttpServletResponse.SC_OK);
        String out = "<?xml version=\"1.0\"?><broker version=\"" + StringEscapeUtils.escapeXml10(version) + "\">"
                + ex.reply + "</broker>";
        resp.getOutputStream().write(out.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isOnly(Element root, String name) {
        List<Element> ops = root.elements();
        return ops.size() == 1 && name.equals(ops.get(0).getName());
    }

    private static String readBody(HttpServletRequest req) throws IOException {
        try (InputStream in = req.getInputStream()) {
            // One byte past the limit is asked for, so exactly 1048576 bytes pass and 1048577 mark
            // the body as too large.
            byte[] data = in.readNBytes(MAX_REQUEST_BYTES + 1);
            return data.length > MAX_REQUEST_BYTES ? null : new String(data, StandardCharsets.UTF_8);
        }
    }

    private static String cookieValue(HttpServletRequest req) {
        // The first cookie named JSESSIONID wins; no cookies at all gives null.
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (COOKIE_NAME.equals(c.getName())) {
                    return c.getValue();
                }
            }
        }
        return null;
    }

    void handle(Element op, Exchange ex) {
        String name = op.getName();
        XmlApiSession session = XmlApiSessionMgr.GetInstance().getSessionEntry(ex.sessionIndex);
        if (session != null) {
            // Every operation on an existing session calls touch, with false only for
            // get-launch-items.
            session.touch(!"get-launch-items".equals(name));
        }
        // These three run without a logged-on user: the first makes the session, the second logs
        // on and the third ends it.
        switch (name) {
        case "get-configuration":
            getConfiguration(ex);
            return;
        case "do-submit-authentication":
            submitAuthentication(op, ex);
            return;
        case "do-logout":
            logout(ex);
            return;
        default:
            break;
        }
        // Everything else needs a logged on user.
        if (session == null || session.getSessionState() != XmlApiSession.XmlApiSessionState.XMLAPI_SESSION_STATE_AUTHENTICATED
                || session.getTimeRemaining() < 0) {
            // Reached also when getTimeRemaining is below zero while the state still reads
            // authenticated, so an expired session answers NOT_AUTHENTICATED.
            error(ex, answerTag(name), "NOT_AUTHENTICATED", "The user is not authenticated");
            return;
        }
        switch (name) {
        case "get-launch-items":
            launchItems(ex, session);
            break;
        case "get-desktop-connection":
            connection(op, ex, session, null);
            break;
        case "get-application-connection":
            // A missing application-id gives a null id and so no application. When applications
            // are disabled, an existing id is refused the same way.
            XmlApiApp app = XmlApiAppManager.GetInstance().getApp(XmlUtils.getTextValueOrNull(op, "application-id"));
            if (app == null || !config.isVadcAppEnabled()) {
                error(ex, "application-connection", "APPLICATION_NOT_AVAILABLE", "No such application");
            } else {
                connection(op, ex, session, app);
            }
            break;
        case "kill-session":
            // The user DN comes from the XML API session, not from the request; only the session
            // id is taken from the operation.
            KillSessionJmsTask kill = new KillSessionJmsTask(session.getUserDN(), XmlUtils.getTextValueOrNull(op, "session-id"));
            if (kill.processTask(jmsHandler)) {
                ok(ex, "kill-session", "");
            } else {
                // KILL_FAILED is used when the task sets no error code.
                error(ex, "kill-session", StringUtils.defaultIfEmpty(kill.errorCode, "KILL_FAILED"), kill.errorText);
            }
            break;
        default:
            // Unknown names are answered under their name without get- or do-, with NOT_SUPPORTED.
            error(ex, answerTag(name), "NOT_SUPPORTED", "Unsupported operation " + name);
        }
    }

    private void getConfiguration(Exchange ex) {
        XmlApiSessionMgr mgr = XmlApiSessionMgr.GetInstance();
        // A client that already has a slot keeps it. Only a request without one allocates, and a
        // full manager answers SERVER_BUSY.
        if (ex.sessionIndex < 0) {
            ex.sessionIndex = mgr.sessionAlloc(config);
            if (ex.sessionIndex < 0) {
                error(ex, "configuration", "SERVER_BUSY", "No session is free");
                return;
            }
            ex.newSession = true;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<broker-guid>").append(esc(config.getVadcBrokerGuid())).append("</broker-guid>");
        // With disclaimer text configured, the first screen is the disclaimer; otherwise it is the
        // password screen.
        sb.append("<authentication>").append(String.valueOf(StringUtils.isEmpty(config.getVadcDisclaimerText())
                ? passwordScreen(null) : disclaimerScreen())).append("</authentication>");
        sb.append("<client-configuration>");
        // Each configured client setting is sent as a setting element, with name and value
        // escaped.
        for (Map.Entry<String, String> e : config.getVadcClientConfiguration().entrySet()) {
            sb.append("<setting name=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue()))
                    .append("</setting>");
        }
        sb.append("</client-configuration>");
        ok(ex, "configuration", sb.toString());
    }

    private String disclaimerScreen() {
        return "<screen><name>disclaimer</name><params><param><name>text</name><values><value>"
                + esc(config.getVadcDisclaimerText()) + "</value></values></param></params></screen>";
    }

    private String passwordScreen(String name) {
        // A null name gives the windows-password screen. Username and password are left empty, and
        // domain is filled from the configuration.
        return "<screen><name>" + (name == null ? "windows-password" : name) + "</name><params>"
                + "<param><name>username</name><values><value></value></values></param>"
                + "<param><name>domain</name><values><value>" + esc(config.getVadcDomainName())
                + "</value></values></param>"
                + "<param><name>password</name><values><value></value></values></param></params></screen>";
    }

    private static Map<String, String> screenParams(Element screen) {
        Map<String, String> params = new HashMap<String, String>();
        Element p = screen == null ? null : screen.element("params");
        if (p != null) {
            for (Element param : p.elements("param")) {
                Element values = param.element("values");
                Element value = values == null ? null : values.element("value");
                // A param without values or value gets an empty string, one without a name is
                // stored under a null key, and a repeated name keeps its last value.
                params.put(XmlUtils.getTextValueOrNull(param, "name"), value == null ? "" : value.getText());
            }
        }
        return params;
    }

    private void submitAuthentication(Element op, Exchange ex) {
        XmlApiSession session = XmlApiSessionMgr.GetInstance().getSessionEntry(ex.sessionIndex);
        // do-submit-authentication needs the slot from get-configuration, made in this request or
        // an earlier one.
        if (session == null) {
            error(ex, "submit-authentication", "SESSION_NOT_FOUND", "Get the configuration first");
            return;
        }
        Element screen = op.element("screen");
        String screenName = screen == null ? null : XmlUtils.getTextValueOrNull(screen, "name");
        Map<String, String> params = screenParams(screen);
        if ("disclaimer".equals(screenName)) {
            // Only an accept value of true, in any letter case, passes; a missing value or
            // anything else rejects. An accepted disclaimer leads to the password screen as a
            // partial answer.
            if (!Boolean.parseBoolean(params.get("accept"))) {
                error(ex, "submit-authentication", "DISCLAIMER_REJECTED", "The disclaimer was not accepted");
                return;
            }
            partial(ex, passwordScreen(null), null);
            return;
        }
        String user = params.get("username");
        String domain = params.get("domain");
        if ("windows-password-expired".equals(screenName)) {
            String newPwd = params.get("newPassword1");
            // A missing first new password, or two new passwords that differ, keep the client on
            // the expired-password screen.
            if (newPwd == null || !newPwd.equals(params.get("newPassword2"))) {
                partial(ex, passwordScreen("windows-password-expired"), "The new passwords do not match");
            } else if (XmlApiUtils.UnixChangePassword(user, domain, params.get("oldPassword"), newPwd)) {
                // After a change, the client is sent back to the normal password screen to log on
                // with the new password.
                partial(ex, passwordScreen(null), "The password has been changed");
            } else {
                partial(ex, passwordScreen("windows-password-expired"), "The password could not be changed");
            }
            return;
        }
        // Any other screen name, or an empty username, is refused here.
        if (!"windows-password".equals(screenName) || StringUtils.isEmpty(user)) {
            error(ex, "submit-authentication", "INVALID_SCREEN", "Unknown authentication screen");
            return;
        }
        String password = params.get("password");
        // An expired or must-change password leads to the expired-password screen. Every other
        // failure returns the password screen with one message, so the reply does not tell a bad
        // name from a bad password.
        switch (XmlApiUtils.UnixLoginUser(user, domain, password)) {
        case UNIX_LOGIN_OK:
            break;
        case UNIX_LOGIN_PWD_EXPIRED:
        case UNIX_LOGIN_PWD_MUST_CHANGE:
            partial(ex, passwordScreen("windows-password-expired"), "The password has expired");
            return;
        default:
            partial(ex, passwordScreen(null), "Unknown user name or bad password");
            return;
        }
        // The SID is looked up only after the password check passes; an empty SID means the
        // account is unknown here.
        String sid = XmlApiUtils.UserNameToSid(user, domain);
        if (StringUtils.isEmpty(sid)) {
            error(ex, "submit-authentication", "USER_NOT_FOUND", "The user has no account here");
            return;
        }
        // An empty entitlement group list lets every user in; otherwise IsUserAuthorized must
        // agree.
        if (!config.getVadcEntitleGroupIds().isEmpty() && !XmlApiUtils.IsUserAuthorized(sid, config)) {
            error(ex, "submit-authentication", "NOT_ENTITLED", "The user is not entitled to this desktop");
            return;
        }
        // The limit counts sessions already held: with a maximum of 2, a user holding 2 is refused
        // and one holding 1 gets through.
        if (XmlApiSessionMgr.GetInstance().sessionGetTotalUserSessionCount(sid) >= config.getVadcMaxSessions()) {
            error(ex, "submit-authentication", "MAX_SESSIONS", "The user has too many sessions");
            return;
        }
        // The password is stored only in encrypted form, or as null when encryption failed; the
        // remote address comes from the request kept in the Exchange.
        session.authenticate(user, domain, sid, XmlApiUtils.GetUserDnBySid(sid), encrypt(password),
                ex.request.getRemoteAddr(), null);
        ok(ex, "submit-authentication", "<user-sid>" + esc(sid) + "</user-sid>"
                + "<authentication><screen><name>success</name></screen></authentication>");
    }

    /**
     * The password as the agent's single sign-on expects it, encrypted with the SSO key; null
     * (no single sign-on) when it cannot be encrypted.
     */
    private static String encrypt(String password) {
        try {
            // Any exception turns into null, so logon still succeeds, just without single sign-on.
            return net.calvero.pae.security.crypto.SecurityManager.manager().encrypt(password);
        } catch (Exception e) {
            log.warn("Cannot encrypt the password for single sign-on: " + e.getMessage());
            return null;
        }
    }

    private void logout(Exchange ex) {
        // Clearing the index makes later operations in the same document, and the cookie step, see
        // no session. Logout answers ok even when there was none.
        if (ex.sessionIndex >= 0) {
            XmlApiSessionMgr.GetInstance().sessionFree(ex.sessionIndex);
            ex.sessionIndex = -1;
        }
        ok(ex, "logout", "");
    }

    private void launchItems(Exchange ex, XmlApiSession session) {
        // The one desktop is identified by the broker GUID, the same id that
        // get-desktop-connection returns.
        StringBuilder sb = new StringBuilder("<desktops><desktop><id>").append(esc(config.getVadcBrokerGuid()))
                .append("</id><name>").append(esc(config.getVadcDesktopName()))
                .append("</name><type>desktop</type><protocols><protocol><name>")
                .append(esc(config.getVadcDefaultProtocol())).append("</name></protocol></protocols></desktop></desktops>");
        sb.append("<applications>");
        // With applications disabled the element is sent empty; getApps returns a copy, so the
        // loop holds no lock.
        if (config.isVadcAppEnabled()) {
            for (XmlApiApp app : XmlApiAppManager.GetInstance().getApps()) {
                sb.append("<application><id>").append(esc(app.appDn)).append("</id><name>").append(esc(app.appName))
                        .append("</name>");
                if (app.appIconHash != null) {
                    sb.append("<icon>").append(esc(app.appIconHash)).append("</icon>");
                }
                sb.append("</application>");
            }
        }
        sb.append("</applications>");
        sb.append("<shadow-sessions>");
        // Shadow sessions are those shared with the logged-on user's SID.
        for (XmlApiSession.ShadowSessionInfo info : XmlApiSessionMgr.GetInstance()
                .sessionGetShadowSessionsSharedWithUser(session.getUserSID())) {
            sb.append("<shadow-session><id>").append(esc(info.shadowSessionId)).append("</id><owner>")
                    .append(esc(info.sessionOwnerFullName)).append("</owner></shadow-session>");
        }
        sb.append("</shadow-sessions>");
        ok(ex, "launch-items", sb.toString());
    }

    private void connection(Element op, Exchange ex, XmlApiSession session, XmlApiApp app) {
        String tag = app == null ? "desktop-connection" : "application-connection";
        // The requested protocol, or the configured default when none or an empty one is given.
        String protocol = StringUtils.defaultIfEmpty(XmlUtils.getTextValueOrNull(op, "protocol"),
                config.getVadcDefaultProtocol());
        Map<String, String> clientInfo = new HashMap<String, String>();
        Element env = op.element("environment-information");
        if (env != null) {
            for (Element info : env.elements("info")) {
                // Info elements become name-to-text pairs; a repeated name keeps its last text.
                clientInfo.put(info.attributeValue("name"), info.getText());
            }
        }
        List<String> filePaths = new ArrayList<String>();
        Element files = op.element("file-paths");
        // File paths are passed only when file launch is enabled; otherwise the list stays empty.
        if (files != null && config.isVadcFileAppLaunchEnabled()) {
            for (Element f : files.elements("file-path")) {
                filePaths.add(f.getText());
            }
        }
        StartSessionJmsTask task = new StartSessionJmsTask(ex.sessionIndex, app, protocol,
                app == null ? SessionType.DESKTOP : SessionType.APPLICATION, filePaths,
                Boolean.parseBoolean(XmlUtils.getTextValueOrNull(op, "maximized")), new HashMap<String, String>(),
                clientInfo, config);
        if (!task.processTask(jmsHandler)) {
            // protocolErrorCode wins over errorCode, and DESKTOP_LAUNCH_ERROR is used when neither
            // is set.
            String code = StringUtils.defaultIfEmpty(task.protocolErrorCode,
                    StringUtils.defaultIfEmpty(task.errorCode, "DESKTOP_LAUNCH_ERROR"));
            error(ex, tag, code, StringUtils.defaultIfEmpty(task.errorText, "The session could not be started"));
            return;
        }
        // The answer carries the id the client launched, the protocol, and the host, port and
        // token the task returned.
        ok(ex, tag, "<id>" + esc(app == null ? config.getVadcBrokerGuid() : app.appDn) + "</id><protocol><name>"
                + esc(protocol) + "</name><address>" + esc(task.getHost()) + "</address><port>" + esc(task.getPort())
                + "</port><token>" + esc(task.getToken()) + "</token></protocol>");
    }

    /**
     * The element that answers an operation: its name without "get-" or "do-", e.g.
     * get-launch-items is answered by launch-items.
     */
    static String answerTag(String operation) {
        if (operation.startsWith("get-")) {
            return operation.substring(4);
        }
        // Names with neither prefix, such as kill-session, are answered under themselves.
        return operation.startsWith("do-") ? operation.substring(3) : operation;
    }

    private static String esc(String s) {
        return s == null ? "" : StringEscapeUtils.escapeXml10(s);
    }

    private static void ok(Exchange ex, String tag, String content) {
        // content is appended as is, so callers must escape the values inside it.
        ex.reply.append('<').append(tag).append("><result>ok</result>").append(content).append("</").append(tag).append('>');
    }

    private static void partial(Exchange ex, String screen, String message) {
        // Always answered under submit-authentication, with the next screen as given and an
        // optional escaped message.
        ex.reply.append("<submit-authentication><result>partial</result>");
        if (message != null) {
            ex.reply.append("<error-message>").append(esc(message)).append("</error-message>");
        }
        ex.reply.append("<authentication>").append(screen).append("</authentication></submit-authentication>");
    }

    private static void error(Exchange ex, String tag, String code, String message) {
        // Code and message are escaped; a null message gives an empty error-message.
        ex.reply.append('<').append(tag).append("><result>error</result><error-code>").append(esc(code))
                .append("</error-code><error-message>").append(esc(message)).append("</error-message></")
                .append(tag).append('>');
    }
}
