/*
 * Handles the SubmitAuthentication XML message in two phases that share the base-class fields
 * result and requestProcessingHalted. extractServletRequestParameters runs first: it rejects
 * callers who already hold an unlocked context, and it flattens the message's screen name, screen
 * params and client settings into servletRequestParameters. processRequest2 then stops on a preset
 * result, a fatal-login result or a missing context. For an authenticated, unlocked context it
 * fills servletRequestAttributes with timeouts, disconnect texts, offline SSO cache timeout,
 * GSSAPI credential flags, and optional site-redirection and external-deployment tokens.
 * buildFatalFailureResult is public and static, and ProcessorUnlock also calls it.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.ExternalServerHandler;
import com.solbevo.vdi.broker.LinkedModeServerUtils;
import com.solbevo.vdi.broker.LinkedModeUtils;
import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.ExternalCSJWTAuthHandler;
import com.solbevo.vdi.broker.filters.GssapiAuthConfig;
import com.solbevo.vdi.broker.filters.ServerConfiguration;
import com.solbevo.vdi.broker.filters.SiteRedirectionJWTHandler;
import com.solbevo.vdi.certssoutil.CertSsoDefs.CertSsoAuthSource;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.sessionclientapi.RemoteSession.CertTriggerMode;
import com.solbevo.vdi.sso.service.impl.CSJwtConfig;
import com.solbevo.vdi.sso.service.impl.CommonJwtUtil;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.xml.UserAuthenticationTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.MessageBundle;
import net.calvero.portal.filters.CalveroAuthFilter;

import org.dom4j.Element;

/**
 * SubmitAuthentication request processor.
 */
public class ProcessorSubmitAuthentication extends AbstractProcessor implements XmlAuthMessageProcessor {

    static {
        // Runs once when the class is loaded, so the LdapContextManager singleton exists before
        // this processor handles any request.
        LdapContextManager.getInstance();
    }

    private static final Logger logger = Logger.getLogger(ProcessorSubmitAuthentication.class);

    /**
     * Filled by extractServletRequestParameters and read back in processRequest2, for
     * cert-auth-publicKey and gssapi-sso-credentials-type. Screen params are stored under
     * "<authType>-<param>" keys, and client settings under their raw names.
     */
    private Map servletRequestParameters = new HashMap();

    /**
     * Session key for the set of auth types already used. processRequest2 calls contains on this
     * set, so an authenticated, non-unauthenticated context needs the attribute to be present.
     */
    private static final String usedAuthTypesSessionKey = CalveroAuthFilter.class.getName()
            + ".usedAuthTypesSet";

    /**
     * Session attributes that are kept in case of a fatal login error.
     */
    private static final Set<String> ignoredSessionAttributes = Set
            .of("locale", "windows-password.failcount");

    /**
     * These handlers are static, so one instance of each serves every request handled by this
     * class.
     */
    private static final SiteRedirectionJWTHandler siteRedirectionHandler = new SiteRedirectionJWTHandler();
    private static final ExternalServerHandler externalServerHandler = ExternalServerHandler.getInstance();
    private static final ExternalCSJWTAuthHandler externalCsJwtAuthHandler = new ExternalCSJWTAuthHandler(
            CommonJwtUtil.getComputerName(), CSJwtConfig.getCommonJwtConfig());

    /**
     * Returns null unless the request has a "fatal" attribute. Otherwise it builds an
     * AUTHENTICATION_FAILED result and wipes the session. The notice comes from the
     * failureNoticeKey attribute when present, else from the logout.user.fatal message.
     */
    public static Result buildFatalFailureResult(HttpServletRequest request) {
        boolean fatal = request.getAttribute("fatal") != null;
        if (fatal) {
            MessageBundle m = LocalizedMessageSource
                    .getMessageBundle(request, "auth");
            String failureNoticeKey = (String) request.getAttribute("failureNoticeKey");
            String failureNotice;
            if (failureNoticeKey != null) {
                failureNotice = m.getMessage(failureNoticeKey);
            } else {
                failureNotice = m.getMessage("logout.user.fatal");
            }

            // getSession(false) means no new session is created just to be cleared.
            HttpSession session = request.getSession(false);
            if (session != null) {
                // Clear all session attributes except the preserved ones.
                boolean isSamlFlow = Boolean
                        .TRUE.equals(request.getAttribute("com.solbevo.vdi.broker.filters.SamlAuthFilter.samlFlow"));
                Enumeration<String> sessionAttributeNames = session.getAttributeNames();
                while (sessionAttributeNames.hasMoreElements()) {
                    String attrName = sessionAttributeNames.nextElement();
                    // Keeps locale and windows-password.failcount, and in the SAML flow also
                    // locationId. For example, a SAML fatal failure leaves locationId in place but
                    // still drops csrfToken.
                    if ((ignoredSessionAttributes.contains(attrName)) || (isSamlFlow
                            && ("locationId".equals(attrName)))) {
                        continue;
                    }
                    // Per the servlet API, setting an attribute to null removes it.
                    session.setAttribute(attrName, null);
                }
            }

            boolean includeClientConfig = false;
            // Any non-null value turns this on, including Boolean.FALSE.
            if (request.getAttribute("includeClientConfigInResponse") != null) {
                includeClientConfig = true;
            }

            Result result = new Result(
                    1,
                    ErrorCode.AUTHENTICATION_FAILED,
                    "Authentication failure",
                    failureNotice,
                    null,
                    includeClientConfig);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Create an instance of a timing profiler suitable for xml processor.
     *
     * @return new timing profiler
     */
    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return new UserAuthenticationTimingProfiler();
    }

    /**
     * Attempt to process the request. If there is an error, it is marked and the result identifies the cause of the error.
     *
     * @param request the request to process
     */
    @Override
    protected final void processRequest2(HttpServletRequest request) {
        logger.trace("+ doProcessMessage");

        // A result set during preprocessing ends processing here.
        if (this.result != null) {
            logger
                    .debug("ProcessorSubmitAuthentication message already processed by preProcessMessage");
            return;
        }

        // Set to halted before any early return, so every failure path leaves processing halted.
        // Only the full success path at the end clears the flag.
        this.requestProcessingHalted = true;

        // The fatal check runs before the context lookup, so a fatal marker wins even when a
        // context exists.
        this.result = buildFatalFailureResult(request);
        if (this.result != null) {
            return;
        }

        // A locked context is treated the same as no context.
        PAEContext paeContext = getUnlockedContext(request);

        HttpSession session = request.getSession(false);
        if (CalveroAuthFilter.hasCsrfProtection(session)) {
            String csrfToken = (String) session.getAttribute("csrfToken");
            this.servletRequestAttributes.put("csrfToken", csrfToken);
        }
        if (paeContext == null) {
            // not authenticated
            String message;
            // An explicit message attribute takes precedence over looking up the messageKey
            // attribute in the auth bundle.
            if (request.getAttribute("message") != null) {
                message = (String) request.getAttribute("message");
            } else {
                MessageBundle m = LocalizedMessageSource
                        .getMessageBundle(request, "auth");
                message = m
                        .getMessage((String) request.getAttribute("messageKey"));
            }

            // This not-authenticated outcome leaves requestProcessingHalted true.
            this.result = new Result(message, message);
        } else {
            // Duplicates are detected per user SID. A rejected duplicate returns early with
            // processing still halted.
            if (DuplicateRequestChecker.getInstance()
                    .isDuplicateAuthRequest(paeContext.getUserSID())) {
                logger.error("Rejecting duplicate authentication request for user {}",
                        paeContext.getUser());
                MessageBundle m = LocalizedMessageSource
                        .getMessageBundle(request, "auth");

                this.result = new Result(ErrorCode.DUPLICATE_REQUEST,
                        m.getMessage("login.request.processing.inProgress.message"));
                return;
            }

            if (paeContext.getCertAuthenticated()) {
                this.servletRequestAttributes.put("logoutOnCertRemoval", ServerConfiguration
                        .getServerConfiguration().getLogoutOnCertRemoval());

                // The key is built as authType + '-' + param name, so this value comes from screen
                // name "cert-auth" with param "publicKey".
                String publicKey = (String) this.servletRequestParameters
                        .get("cert-auth-publicKey");
                paeContext.setSmartCardPublicKey(publicKey);
            }

            long paeIdleTimeout = paeContext.getIdleTimeout();
            long idleTimeout;
            // Milliseconds become seconds, for example 900000 becomes 900. Zero or a negative
            // value becomes -1.
            if (paeIdleTimeout > 0) {
                idleTimeout = paeIdleTimeout / 1000;
            } else {
                idleTimeout = -1;
            }
            this.servletRequestAttributes.put("idleTimeout", idleTimeout);

            // No sign check here: 60000 gives 60, and 0 or a negative value is passed on divided
            // by 1000.
            long userActivityInterval = paeContext.getIdleReportInterval() / 1000;
            this.servletRequestAttributes.put("userActivityInterval", userActivityInterval);

            long paeMaxSessionTime = paeContext.getMaxSessionTime();
            long maxSessionTime;
            // Unlike the idle timeout, a non-positive value is kept as is, so -1 stays -1 and 0
            // stays 0.
            if (paeMaxSessionTime > 0) {
                maxSessionTime = paeMaxSessionTime / 1000;
            } else {
                maxSessionTime = paeMaxSessionTime;
            }
            this.servletRequestAttributes.put("maxSessionTime", maxSessionTime);

            CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();
            this.servletRequestAttributes.put("disconnectWarningTime", commonConfig.getDisconnectWarningTime());

            MessageBundle m = LocalizedMessageSource.getMessageBundle(request, "auth");
            // A configured message overrides the localized default. The same rule applies to the
            // disconnect message below.
            if (commonConfig.getDisconnectWarningMessage() == null) {
                String disconnectWarningMessage = m.getMessage("logout.user.disconnectwarning.message");
                this.servletRequestAttributes.put("disconnectWarningMessage", disconnectWarningMessage);
            } else {
                this.servletRequestAttributes.put("disconnectWarningMessage", commonConfig.getDisconnectWarningMessage());
            }

            if (commonConfig.getDisconnectMessage() == null) {
                String disconnectionMessage = m.getMessage("logout.user.disconnect.message");
                this.servletRequestAttributes.put("disconnectMessage", disconnectionMessage);
            } else {
                this.servletRequestAttributes.put("disconnectMessage", commonConfig.getDisconnectMessage());
            }

            @SuppressWarnings("unchecked")
            Set<String> usedAuthTypes = (Set<String>) session.getAttribute(usedAuthTypesSessionKey);
            // Because of the short-circuit, usedAuthTypes is not read for unauthenticated access.
            if (paeContext.isUnauthenticatedAccess() || usedAuthTypes.contains("gssapi")) {
                // No offline SSO cache for unauthenticated access or when GSSAPI was used.
                this.servletRequestAttributes.put("offlineSSOCacheTimeout", -1);
            } else {
                int timeout = commonConfig.getSsoCredentialTimeout();
                String gatewayZone = paeContext.getGatewayZone();
                int discardConnectionType = commonConfig.getSsoCredsDiscardConnectionType();
                // Discard type 3 applies in any zone, 2 only in the External zone and 1 only in
                // the Internal zone. Anything else gives -1. For example, zone Internal with type
                // 2 gives -1.
                if (discardConnectionType == 3) {
                    this.servletRequestAttributes.put("offlineSSOCacheTimeout", timeout);
                } else if ("External".equals(gatewayZone)
                        && discardConnectionType == 2) {
                    this.servletRequestAttributes.put("offlineSSOCacheTimeout", timeout);
                } else if ("Internal".equals(gatewayZone)
                        && discardConnectionType == 1) {
                    this.servletRequestAttributes.put("offlineSSOCacheTimeout", timeout);
                } else {
                    this.servletRequestAttributes.put("offlineSSOCacheTimeout", -1);
                }
            }

            this.servletRequestAttributes.put("clientFoldersEnabled", commonConfig.isClientFoldersEnabled());

            this.servletRequestAttributes.put("remoteAppInfoDisabled", commonConfig.isRemoteAppInfoDisabled());

            // The value is written to the session even when null, which replaces any earlier
            // value. It comes from screen "gssapi" with param "sso-credentials-type".
            String gssapiCredsType = (String) this.servletRequestParameters.get("gssapi-sso-credentials-type");
            session.setAttribute("gssapi-sso-credentials-type", gssapiCredsType);
            if (gssapiCredsType != null) {
                // Only three credential types count as supported: LogonPassword, LogonSmartcard
                // and LogonWhfbCertificate.
                boolean supportedCredsType = ("wsAuth_LogonPassword"
                        .equals(gssapiCredsType))
                        || ("wsAuth_LogonSmartcard"
                                .equals(gssapiCredsType))
                        || ("wsAuth_LogonWhfbCertificate"
                                .equals(gssapiCredsType));
                // This is true only when the attribute is the Boolean.TRUE instance itself.
                boolean certTriggerModeOptional = Boolean.TRUE == request
                        .getAttribute("certTriggerModeOptional");
                // With an unsupported type and an optional cert trigger, SSO credentials are
                // withheld and the cert SSO source becomes GssApiOn.
                if ((!supportedCredsType) && (certTriggerModeOptional)) {
                    session.setAttribute("gssapiProvideSsoCredentials",
                            Boolean.FALSE);
                    paeContext.setCertSsoAuthenticatorSource(CertSsoAuthSource.GssApiOn);
                }
                boolean isCertWhfbLogonType = "wsAuth_LogonWhfbCertificate"
                        .equals(gssapiCredsType);
                // WHfB certificate is a supported type, so this branch and the previous one never
                // both set the flag. It provides credentials unless the cert trigger mode is
                // ENABLED.
                if ((isCertWhfbLogonType) && (GssapiAuthConfig.getCertTriggerMode() != CertTriggerMode.ENABLED)) {
                    session.setAttribute("gssapiProvideSsoCredentials", Boolean.TRUE);
                }
            }

            this.servletRequestAttributes.put("onRampEnabled", paeContext.isOnRampEnabled());

            // Redirection needs all five conditions: the session feature, linked mode, sites
            // redirect enabled, an authenticated user, and a user that is not a custom property.
            if (Utils.hasSessionFeature(session, "homesiteRedirection") && LinkedModeUtils.getInstance().isLMVEnabled() && LinkedModeServerUtils.getInstance().isSitesRedirectEnabled() &&
                !paeContext.isUnauthenticatedAccess() && !Utils.isCustomProperty(paeContext.getUser())) {

                // Prepare attributes for target site redirection
                Map<String, String> redirectionAttributes = siteRedirectionHandler.getSiteRedirectionData(paeContext, session, request);
                String homesiteUrl = redirectionAttributes.get("homesiteRedirectUrl");
                String homesiteToken = redirectionAttributes.get("homesiteRedirectToken");
                // The URL and token are published only as a pair, so a partial result adds
                // neither.
                if (homesiteUrl != null && homesiteToken != null) {
                    servletRequestAttributes.put("homesiteRedirectUrl", homesiteUrl);
                    servletRequestAttributes.put("homesiteRedirectToken", homesiteToken);
                }
            }

            if (Utils.hasSessionFeature(session, "externalDeployments") && externalServerHandler.hasExternalDeployments()) {
                // The tokens map is added only when the handler returns non-null.
                Map<String, String> externalTokensMap = externalCsJwtAuthHandler.createExternalTokens(paeContext, request, session);
                if (externalTokensMap != null) {
                    servletRequestAttributes.put("externalDeployments", externalTokensMap);
                }
            }

            // Only this path un-halts processing, which lets the request continue with a plain
            // success result.
            this.result = new Result();
            this.requestProcessingHalted = false;
        }
    }

    @Override
    public Map getServletRequestParameters() {
        // Returns the live map, not a copy.
        return this.servletRequestParameters;
    }

    /**
     * Extract request parameters from the message that are required to process the request and save them as servlet request parameters.
     *
     * @param request the HttpServletRequest
     */
    @Override
    public final void extractServletRequestParameters(HttpServletRequest request) {
        logger.trace("+ preProcessMessage");
        // An unlocked context means the user is already authenticated, so processing halts. A
        // locked context falls through, which lets a locked user submit credentials again.
        PAEContext paeContext = getUnlockedContext(request);
        if (paeContext != null) {
            this.result = new Result(ErrorCode.ALREADY_AUTHENTICATED, "already authenticated");
            this.requestProcessingHalted = true;
            return;
        }

        logger.trace("Setting up parameters...");

        String authType = null;

        // The screen element is dereferenced without a null check, so the message must contain it.
        Element authenticationElement = this.messageElement.element("screen");

        Element authTypeElement = authenticationElement.element("name");
        Element parametersElement = authenticationElement.element("params");

        if (authTypeElement != null) {
            // The name is trimmed before it is used. For example, screen name "password" becomes
            // the flag "authType-password"="true".
            authType = authTypeElement.getTextTrim();

            if (logger.isDebugEnabled()) {
                logger.debug("Setting auth request screen name: authType-" + authType + "=true");
            }

            this.servletRequestParameters.put("authType-" + authType, "true");
        }

        // With no name element, authType is null and the keys become "null-<param>" through string
        // concatenation. With screen "password" and param "username", the key is
        // "password-username".
        Map<String, String> tempAuthParameters = parseParams(parametersElement);
        for (Map.Entry<String, String> ent : tempAuthParameters.entrySet()) {
            this.servletRequestParameters.put(authType + '-' + ent.getKey(), ent.getValue());
        }

        Element gatewayNoModifyElement = this.messageElement.element("gateway-no-modify");

        Element clientSettingsElement = null;
        // Client settings are read only from gateway-no-modify/client-config-settings/params.
        if (gatewayNoModifyElement != null) {
            clientSettingsElement = gatewayNoModifyElement
                    .element("client-config-settings");
        }

        if (clientSettingsElement != null) {
            parametersElement = clientSettingsElement.element("params");

            Map<String, String> clientSettingsParameters = parseParams(parametersElement);

            for (Map.Entry<String, String> clientSettingEntry : clientSettingsParameters
                    .entrySet()) {
                // Raw names can overwrite earlier prefixed entries or flags that have the same
                // key.
                this.servletRequestParameters.put(clientSettingEntry.getKey(), clientSettingEntry.getValue());
            }
        }
    }

    @Override
    public final boolean isAuthRequired() {
        // False, because the user is not yet authenticated when this message arrives.
        return false;
    }

    /**
     * Return the existing PAEContext for this request and make sure it is unlocked. If either step fails for whatever reason then null is returned.
     *
     * @param request the HttpServletRequest
     * @return the existing or null
     */
    private static PAEContext getUnlockedContext(final HttpServletRequest request) {
        PAEContext paeContext = PAEContext.fromRequest(request);
        if (paeContext == null || paeContext.isLocked()) {
            // not authenticated
            paeContext = null;
        }
        return paeContext;
    }
}
