/*
 * Builds single-sign-on credential records for desktop sessions and delivers them either to the
 * desktop daemon over IPC or to a native PAM authenticator. One shared instance keeps the
 * platform, OS major version, user-name template and desktop-type script that start() records.
 * createSessionInfo reads these through synchronized getters, so until start() runs, names are not
 * formatted and the RHEL/CentOS 8 rule never applies. sendSessionInfoNotify chains
 * createSessionInfo, the optional desktop-type script and sendSessionInfoToDesktopDaemon.
 * pamAuthenticate reuses createSessionInfo but hands the decrypted secret to PAM instead, and in
 * both paths the auth type chosen by getSsoAuthType decides which secret is used.
 */
package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.standalone.certLogon.CertLogonHandler;
import com.solbevo.vdi.agent.standalone.certLogon.CertLogonUtils;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.solbevo.vdi.agent.standalone.utility.LinuxUtilities;
import com.solbevo.vdi.agent.standalone.utility.PamAuthNative;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SsoHandler {
    private static Logger log = Logger.getLogger(SsoHandler.class);
    private static final int SSO_VAUTH_TOKEN_LENGTH = 40;
    /**
     * Length of the random string that createSessionInfo generates as the ssoKey of every new
     * session record.
     */
    private static final int SSO_SECURITY_KEY_LENGTH = 32;
    /**
     * Created eagerly with the class, and the constructor is private, so GetInstance always
     * returns this same object.
     */
    private static SsoHandler gSsoHandler = new SsoHandler();
    /**
     * Read and written only inside synchronized start() and stop(), which makes a second start() a
     * no-op until stop() clears it.
     */
    private boolean running = false;
    private String scriptSsoConfigDesktopType = null;
    private String userFormat = null;
    private boolean trueSSOInstalled = false;
    private HashMap<String, SsoSessionInfo> ssoSessionInfoMap = new HashMap();
    private String platform;
    private String osVersionMajor;
    private String osVersionMinor;
    /**
     * Started by start() only when trueSSOInstalled is true; stop() calls its stop() whenever
     * running was true.
     */
    private CertLogonHandler certLogonHandler = new CertLogonHandler("Linux");
    private final net.calvero.pae.security.crypto.SecurityManager securityManager = net.calvero.pae.security.crypto.SecurityManager.manager();

    private SsoHandler() {
    }

    public static SsoHandler GetInstance() {
        return gSsoHandler;
    }

    /**
     * The credential defaults to the stored password. When ssoKey is non-empty, the PIN is
     * decrypted if present, otherwise the password; e.g. a smartcard record holding both sends the
     * decrypted PIN. When ssoKey is null or empty, as for cert logon on RHEL/CentOS 8,
     * info.password is sent exactly as stored. desktopId must parse as a long, or Long.valueOf
     * throws NumberFormatException before anything is sent.
     */
    public void sendSessionInfoToDesktopDaemon(String desktopId, SsoSessionInfo info, Map<String, String> desktopInfo) {
        String cred = info.password;
        if (!StringUtils.isEmpty(info.ssoKey)) {
            if (info.smartCardPin != null) {
                cred = securityManager.decrypt(info.smartCardPin);
            } else if (info.password != null) {
                cred = securityManager.decrypt(info.password);
            }
        }
        String type;
        // Maps the auth type to the label the daemon receives; UNSUPPORT falls to the default
        // label, and a null authType makes this switch throw NullPointerException.
        switch (info.authType) {
            case SSO_AUTH_TYPE_PASSWORD:
                type = "password";
                break;
            case SSO_AUTH_TYPE_SMARTCARD:
                type = "smartcard";
                break;
            case SSO_AUTH_TYPE_CERTLOGON:
                type = "truesso";
                break;
            default:
                type = "unsupport";
        }

        log.info(Utils.logFormat(info.desktopId, "Send " + type + " sso creds for user: " + info.fullname));
        DesktopDaemonIPCHandler.sendSsoInfo(0, Long.valueOf(desktopId), info.fullname, cred, type, desktopInfo);
    }

    /**
     * Settings are assigned before running becomes true and under the same lock the getters use,
     * so readers see either none or all of them. A call while already running only logs and keeps
     * the first settings.
     */
    public synchronized void start(String platform, String osVersionMajor, String osVersionMinor,
                                   boolean trueSSOInstalled, String userNameFormat, String scriptSsoConfigDesktopType) throws Exception {
        if (running) {
            log.info("The SSO handler is running now");
            return;
        }
        this.platform = platform;
        this.osVersionMajor = osVersionMajor;
        this.osVersionMinor = osVersionMinor;
        this.trueSSOInstalled = trueSSOInstalled;
        userFormat = userNameFormat;
        this.scriptSsoConfigDesktopType = scriptSsoConfigDesktopType;
        running = true;
        if (trueSSOInstalled) {
            certLogonHandler.start();
        }
    }

    /**
     * Clearing running allows a later start() with new settings; the stored settings themselves
     * are left in place until then.
     */
    public synchronized void stop() {
        if (running) {
            running = false;
            certLogonHandler.stop();
        }
    }

    /**
     * With no script configured it returns before checking its arguments. Otherwise it runs the
     * script with [script, fullname, "application" or "desktop"] under the session's scriptId and
     * a 1000 * 30 limit. Script failures are logged and swallowed, so only the two
     * IllegalArgumentException checks reach the caller.
     */
    public void ssoConfigureDesktop(SsoSessionInfo sessionInfo, boolean isAppSession) throws IllegalArgumentException, Exception {
        if (scriptSsoConfigDesktopType == null || scriptSsoConfigDesktopType.isEmpty()) {
            log.warn("Skip SSO configure desktop type, scriptSsoConfigDesktopType is empty");
            return;
        }
        if (sessionInfo == null) {
            throw new IllegalArgumentException("Session info is null for SSO configure desktop type");
        }

        List<String> params = new ArrayList<String>();
        params.add(scriptSsoConfigDesktopType);
        if (sessionInfo.fullname == null || sessionInfo.fullname.isEmpty()) {
            throw new IllegalArgumentException(Utils.logFormat(sessionInfo.desktopId,
                    "Username is null for SSO configure desktop type"));
        }
        params.add(sessionInfo.fullname);
        params.add(isAppSession ? "application" : "desktop");

        log.debug(Utils.logFormat(sessionInfo.desktopId,
                "SSO configure desktop type for user: " + sessionInfo.fullname));
        try {
            long waitTimeLimit = 1000 * 30;
            boolean runScriptFinish = LinuxUtilities.runScript(params, sessionInfo.scriptId, true, waitTimeLimit);
            // A false result from runScript is logged as a timeout, not thrown.
            if (runScriptFinish) {
                log.info(Utils.logFormat(sessionInfo.desktopId,
                        "Run SSO ConfigDesktopType finish for user: " + sessionInfo.fullname));
            } else {
                log.error(Utils.logFormat(sessionInfo.desktopId,
                        "Run SSO ConfigDesktopType timeout for user: " + sessionInfo.fullname));
            }
        } catch (Exception e) {
            log.error(Utils.logFormat(sessionInfo.desktopId,
                    "Failed to run SSO ConfigDesktopType script for user: " + sessionInfo.fullname
                            + ", error: " + Utils.printExceptionStack(e)));
        }
    }

    /**
     * Any desktop-type script runs before the credentials are sent, and the agent is only stored
     * in the record's handlerAgent.
     */
    public void sendSessionInfoNotify(long desktopId, Session session, SsoHandlerAgent agent,
                                      boolean needConfigureDesktop, Map<String, String> desktopInfo) throws IllegalArgumentException, Exception {
        SsoSessionInfo ssoSessionInfo = createSessionInfo(desktopId, session, agent);
        if (needConfigureDesktop) {
            ssoConfigureDesktop(ssoSessionInfo, session.isAppSession());
        }
        sendSessionInfoToDesktopDaemon(String.valueOf(desktopId), ssoSessionInfo, desktopInfo);
    }

    /**
     * Enumerate of Single Sign On Auth Type.
     *
     */
    public enum SSOAuthType {
        SSO_AUTH_TYPE_UNSUPPORT,
        SSO_AUTH_TYPE_PASSWORD,
        SSO_AUTH_TYPE_SMARTCARD,
        SSO_AUTH_TYPE_CERTLOGON,
    }

    /**
     * Checks run in priority order: certificate data wins over everything, then a PIN with a
     * non-empty user name, then password. Password needs user name, a non-null domain and a
     * password; e.g. a user with a password but a null domain gets UNSUPPORT.
     */
    public static SSOAuthType getSsoAuthType(Session session) {
        if (session == null) {
            return SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT;
        }
        if (session.getCertData() != null) {
            return SSOAuthType.SSO_AUTH_TYPE_CERTLOGON;
        } else if ((StringUtils.isNotEmpty(session.userName)) && (session.smartCardPIN != null)) {
            return SSOAuthType.SSO_AUTH_TYPE_SMARTCARD;
        } else if ((StringUtils.isNotEmpty(session.userName)) && (session.getDomainName() != null) && (session.password != null)) {
            return SSOAuthType.SSO_AUTH_TYPE_PASSWORD;
        } else {
            return SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT;
        }
    }

    public synchronized String getUserFormat() {
        return userFormat;
    }

    public synchronized String getPlatform() {
        return this.platform;
    }

    public synchronized String getOSVersionMajor() {
        return osVersionMajor;
    }


    /**
     * This class only stores the agent in SsoSessionInfo; it never calls ssoAuthNotify itself.
     */
    public interface SsoHandlerAgent {
        void ssoAuthNotify();
    }

    /**
     * Password and cert-logon sessions both authenticate with the record's password field, which
     * holds the certificate PIN for cert logon. Unlike the daemon path, the secret is always
     * decrypted whatever the ssoKey. It returns false for an empty secret, an unsupported type or
     * a null pamAuth; e.g. a cert logon whose certificate isn't ready has a null password, so it
     * warns and returns false.
     */
    public boolean pamAuthenticate(long desktopId, Session session, long timeoutSec, PamAuthNative pamAuth) {
        SsoSessionInfo authInfo = createSessionInfo(desktopId, session, null);
        String cred = null;
        boolean ret = false;
        String platform = getPlatform();

        if (authInfo.authType == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_PASSWORD ||
                authInfo.authType == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_CERTLOGON) {
            if (StringUtils.isEmpty(authInfo.password)) {
                log.warn("Credencial for unlock desktop " + desktopId + " is empty.");
                return false;
            }
            cred = securityManager.decrypt(authInfo.password);
        } else if (authInfo.authType == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_SMARTCARD) {
            if (StringUtils.isEmpty(authInfo.smartCardPin)) {
                log.warn("pin code for unlock desktop " + desktopId + " is empty.");
                return false;
            }
            cred = securityManager.decrypt(authInfo.smartCardPin);
        } else {
            log.error("Unsupport sso authenticate type");
            return false;
        }

        if (pamAuth != null)
            ret = pamAuth.authenticate(authInfo.fullname, cred, authInfo.authType, platform, timeoutSec);

        return ret;
    }

    /**
     * Every call yields a fresh random ssoKey. A null session is logged and returns null. It
     * throws IllegalArgumentException when the user-name template contains [username] but the user
     * name is null or empty.
     */
    public SsoSessionInfo createSessionInfo(long desktopId, Session session, SsoHandlerAgent agent) {
        String fullname = null;
        SsoSessionInfo sessionInfo = new SsoSessionInfo();
        sessionInfo.desktopId = desktopId;
        sessionInfo.handlerAgent = agent;
        sessionInfo.ssoKey = Utils.generateRandomString(SSO_SECURITY_KEY_LENGTH);

        sessionInfo.authType = getSsoAuthType(session);
        String platform = getPlatform();
        String userFormat = getUserFormat();
        String osVersionMajor = getOSVersionMajor();
        if (session != null) {
            sessionInfo.username = session.userName;
            sessionInfo.domain = session.getDomainName();
            if (sessionInfo.authType == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_CERTLOGON) {
                // For cert logon, the PIN looked up by desktopId fills the password field. On RHEL
                // or CentOS with major version "8", ssoKey is cleared, so
                // sendSessionInfoToDesktopDaemon passes that PIN along without decrypting it.
                if (CertLogonUtils.getInstance().checkCertStructByDesktopId(desktopId)) {
                    sessionInfo.password = CertLogonUtils.getInstance().getPin(desktopId);
                    if ((("RHEL".equals(platform) || "CentOS".equals(platform)) && "8".equals(osVersionMajor))) {
                        sessionInfo.ssoKey = null;
                    }
                } else {
                    log.warn(Utils.logFormat(desktopId, "The true sso certificate isn't ready"));
                    sessionInfo.password = null;
                }
            } else
                sessionInfo.password = session.password;
            // The PIN is copied for every auth type, not only smartcard, so the daemon path
            // prefers it whenever it is set and ssoKey is non-empty.
            sessionInfo.smartCardPin = session.smartCardPIN;
            sessionInfo.scriptId = session.context;

            // format username
            if (sessionInfo.authType == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_CERTLOGON ||
                    userFormat == null || userFormat.indexOf("[username]") == -1) {
                fullname = sessionInfo.username;
            } else {
                if (sessionInfo.username == null || sessionInfo.username.isEmpty()) {
                    throw new IllegalArgumentException(Utils.logFormat(desktopId,
                            "Failed to start SSO thread: username is null"));
                }
                fullname = userFormat.replace("[username]", sessionInfo.username);
                if (sessionInfo.domain != null && !sessionInfo.domain.isEmpty()) {
                    fullname = fullname.replace("[domain]", sessionInfo.domain);
                } else if (fullname.contains("[domain]")) {
                    fullname = sessionInfo.username;
                }
            }

            sessionInfo.fullname = fullname;

            return sessionInfo;

        } else {
            log.error(Utils.logFormat(desktopId,
                    "Starting SSO for session failed since session is invalid."));
            return null;
        }
    }

    /**
     * Mutable per-session record; for cert logon, password carries the certificate PIN, and
     * fullname is the formatted name sent onward.
     */
    public static class SsoSessionInfo {
        public long desktopId;
        public String ssoKey;
        public String username;
        public String domain;
        public String password;
        public String smartCardPin;
        public String scriptId;
        public String fullname;
        public SsoHandlerAgent handlerAgent;
        public SSOAuthType authType;

        public SsoSessionInfo() {
        }

        public SsoSessionInfo(long desktopId, String ssoKey, String name, String domain,
                              String password, String smartCardPin, String scriptId,
                              String fullname, SsoHandlerAgent handlerAgent, SSOAuthType autheType) {
            this.desktopId = desktopId;
            this.ssoKey = ssoKey;
            this.username = name;
            this.domain = domain;
            this.password = password;
            this.smartCardPin = smartCardPin;
            this.scriptId = scriptId;
            this.fullname = fullname;
            this.handlerAgent = handlerAgent;
            this.authType = autheType;
        }
    }
}
