/*
 * Builds RcxDesktopsHandler objects for RCX requests by filling a synthetic servlet request with
 * what a client tunnel request would carry: protocol preferences, the cap id, a location cookie, a
 * TunnelManager and a PAE user context loaded through the profile manager.
 * createLaunchDesktopsHandler starts from createDesktopsHandler and then adds launch state to the
 * same request. That state covers gateway elements, True SSO flags, supported thumbprint
 * algorithms and, when possible, the user's password re-encrypted for the session.
 * configureRequest runs before the handler is constructed, because the handler receives the
 * request that configureRequest returns.
 */
package com.solbevo.vdi.broker.rcx;

import com.solbevo.vdi.broker.RcxDesktopsHandler;
import com.solbevo.vdi.certssoutil.CertSsoDefs;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.ob.broker.ProfileManager;
import com.solbevo.vdi.rcx.api.RcxLaunchContext;
import com.solbevo.vdi.rcx.api.RcxLaunchContext2;
import com.solbevo.vdi.rcx.api.RcxRequestContext;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo;
import com.solbevo.vdi.sharedkeypairman.KeyPairUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.PortalContext;
import net.calvero.portal.TunnelManager;
import net.calvero.portal.filters.CalveroAuthFilter;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.Arrays;

public class RcxDesktopsHandlerFactory {
    private static final Logger logger;

    static {
        logger = Logger.getLogger(RcxDesktopsHandlerFactory.class);
    }

    public static RcxDesktopsHandler createDesktopsHandler(RcxRequestContext context) {
        // The request is synthetic and has no real client connection behind it. Every
        // getSession(true) call below is meant to reach the one session created by the first call.
        RcxHttpServletRequest request = new RcxHttpServletRequest(null, null, -1);
        request.setAttribute("ClientTunnelRequestCapless", Boolean.TRUE);
        request.setAttribute("ClientTunnelRequestMultiAware", Boolean.TRUE);
        TunnelManager tunnelManager = new TunnelManager(true, true, false, false);
        request.getSession(true).setAttribute("net.calvero.TunnelManager", tunnelManager);
        String preferredProtocol = context.getPreferredProtocol();
        List supportedProtocols = context.getSupportedProtocols();
        // A preferred protocol is wrapped as a one-entry map, so "P" becomes {name=P}; a null
        // preference leaves the attribute unset.
        if (preferredProtocol != null) {
            HashMap protocol = new HashMap();
            protocol.put("name", preferredProtocol);
            request.setAttribute("clientRequestProtocol", protocol);
        }

        // Each supported name becomes its own {name=...} map. The same list object is stored as
        // both the desktop and the application protocol list, so a change to one shows in the
        // other. A null list leaves both attributes unset.
        if (supportedProtocols != null) {
            ArrayList protocols = new ArrayList();
            Iterator iterator = supportedProtocols.iterator();

            while (iterator.hasNext()) {
                String protocolName = (String) iterator.next();
                HashMap protocol = new HashMap();
                protocol.put("name", protocolName);
                protocols.add(protocol);
            }

            request.getSession(true).setAttribute("clientSupportedDesktopProtos", protocols);
            request.getSession(true).setAttribute("clientSupportedAppProtos", protocols);
        }

        request.getSession(true).setAttribute("capID", context.getCapId());
        request.setCookie("com.solbevo.vdi.broker.location.id", context.getLocationId());

        try {
            // configureRequest throws IllegalStateException when the profile lookup throws
            // NamingException, and it is logged and rethrown below.
            return new RcxDesktopsHandler(configureRequest(request, context), context);
        } catch (Exception e) {
            logger.error("Failed to create RcxDesktopsHandler for request: {}", e.getMessage());
            // Rethrowing a plain Exception compiles because the try body throws only unchecked
            // exceptions. Only the message is logged here, so the stack trace reaches the caller
            // but not this log line.
            throw e;
        }
    }

    public static RcxDesktopsHandler createLaunchDesktopsHandler(RcxRequestContext context, RcxLaunchContext launchContext) {
        RcxDesktopsHandler handler = createDesktopsHandler(context);
        handler.setLaunchContext(launchContext);
        // The remote IP comes from the launch environment map and may be null; it feeds both the
        // header parsing and the RCX gateway entry below.
        String remoteAddress = launchContext.getEnvironmentInfo().get("Broker_Remote_IP_Address");
        HttpServletRequest request = handler.getRequest();
        PAEContext userContext = PAEContext.getFromRequest(request);
        // Without a user context, the gateway setup is skipped, but the launch setup further down
        // still runs.
        if (userContext == null) {
            logger.error("Rcx: No user context!");
        } else {
            ArrayList gatewayHeaders = new ArrayList();
            Iterator headerNames = Collections.list(request.getHeaderNames()).iterator();

            while (headerNames.hasNext()) {
                String headerName = (String) headerNames.next();
                // Only headers that GatewayInfo reports as interesting are kept. Each value of a
                // multi-valued header is parsed separately, and values that fail to parse are
                // dropped with a debug message.
                if (GatewayInfo.isInteresting(headerName, false)) {
                    Iterator headerValues = Collections.list(request.getHeaders(headerName)).iterator();

                    while (headerValues.hasNext()) {
                        String headerValue = (String) headerValues.next();

                        try {
                            gatewayHeaders.add(GatewayInfo.makeHeader(headerName, headerValue));
                        } catch (Exception e) {
                            logger.debug("Ignoring invalid value for header {}: {}", headerName, e.getMessage());
                        }
                    }
                }
            }

            try {
                GatewayInfo gatewayInfo = GatewayInfo.fromRequestHeaders(gatewayHeaders, remoteAddress);
                // Adds an external RCX gateway entry for the configured RCX host and the client's
                // remote address, next to the entries taken from the headers.
                gatewayInfo.addGatewayHeader(
                        ViewRcxServerConfiguration.getInstance().getHost(),
                        GatewayInfo.GatewayZone.External,
                        GatewayInfo.GatewayType.RCX, "none",
                        NetworkAddressUtil.addrToInetAddress(remoteAddress),
                        Collections.EMPTY_LIST, true);
                // Both lists go into getElements empty and are then passed, together with its
                // result, to setGatewayElements.
                ArrayList primaryList = new ArrayList();
                ArrayList secondaryList = new ArrayList();
                userContext.setGatewayElements(gatewayInfo.getElements(primaryList, secondaryList, null), primaryList, secondaryList);
            } catch (GatewayInfo.GatewayException | IllegalArgumentException e) {
                logger.error("Rcx: Exception while adding gateway info: {}", e.getMessage());
                logger.debug("Rcx: Exception while adding gateway info", e);
            }
        }

        // The context is read from the request again because the earlier variable may be null.
        // Only an RcxLaunchContext2 can request True SSO, and when it does, the SAML certificate
        // SSO source and delegated authentication are set.
        if (launchContext instanceof RcxLaunchContext2 && ((RcxLaunchContext2) launchContext).isTrueSso() && (userContext = PAEContext.getFromRequest(handler.getRequest())) != null) {
            userContext.setCertSsoAuthenticatorSource(CertSsoDefs.CertSsoAuthSource.SamlOn);
            userContext.setDelegatedAuthentication(true);
        }

        HttpServletRequest launchRequest = handler.getRequest();
        Set thumbprintAlgorithms = launchContext.getSupportedThumbprintAlgorithms();
        // The thumbprint algorithm set is stored as given, even when it is null.
        launchRequest.getSession(true).setAttribute("ClientThumbprintSupport", thumbprintAlgorithms);
        // The password path needs a password, a protected key and a key id that are all non-blank;
        // if any is blank, the launch goes on with SSO disabled and only a debug line is logged.
        if (!StringUtils.isBlank(launchContext.getPassword()) && !StringUtils.isBlank(launchContext.getProtectedPasswordKey()) && !StringUtils.isBlank(launchContext.getKeyId())) {
            try {
                if ((userContext = PAEContext.getFromRequest(handler.getRequest())) != null) {
                    byte[] passwordBytes = null;

                    // The password is decrypted with the key pair utilities and immediately
                    // re-encrypted through SecurityManagerUtil. Only the cipher string is stored
                    // on the context, and try-with-resources closes the DestroyableString.
                    try (DestroyableString encrypted = SecurityManagerUtil.encryptPlainBytes(
                            passwordBytes = KeyPairUtils.decryptPassword(launchContext.getPassword(),
                                    launchContext.getProtectedPasswordKey(), launchContext.getKeyId()), null)) {
                        userContext.setEncPassword(encrypted.getCipherString());
                    } finally {
                        // wipe the decrypted password from memory
                        if (passwordBytes != null) {
                            // The plaintext bytes are zeroed even when encryption or
                            // setEncPassword throws.
                            Arrays.fill(passwordBytes, (byte) 0);
                        }

                    }
                }
            } catch (Exception e) {
                // Any decrypt or encrypt failure is logged only at debug level, and the handler is
                // still returned without an encrypted password.
                logger.debug("Failed to decrypt password for user {}\\\\{} with SID {} due to error {}", context.getDomain(), context.getUsername(), context.getUserSid(), e.getMessage());
                logger.trace(e);
            }
        } else {
            logger.debug("Attempting to launch {} with SSO disabled for user={}\\\\{}", launchContext.getDesktopId(), context.getDomain(), context.getUsername());
        }

        return handler;
    }

    /**
     * Builds the PAE user context from the RCX context and attaches it to the request. Throws
     * IllegalStateException on NamingException.
     */
    private static HttpServletRequest configureRequest(RcxHttpServletRequest request, RcxRequestContext context) {
        PAEContext userContext = new PAEContext(context.getUsername());
        userContext.setUserDN(null);
        userContext.setUsersSIDs(context.getUserSids());
        userContext.setUserSID(context.getUserSid());
        userContext.setDomain(context.getDomain());
        userContext.setLocale(context.getLocale());

        try {
            ProfileManager profileManager;
            // loadContext replaces the locally built context with the one it returns. After a
            // non-naming exception the assignment never happens, so the partly filled context
            // built above is attached instead.
            userContext = (profileManager = LocalizedMessageSource.getProfileManager()).loadContext(userContext);
        } catch (NamingException e) {
            logger.error("Rcx: Naming exception getting profile and context: " + e);
            if (logger.isDebugEnabled()) {
                logger.debug("Rcx: Naming exception", e);
            }

            throw new IllegalStateException("Rcx: Naming exception getting profile and context", e);
        } catch (Exception e) {
            logger.error("Rcx: Unknown exception getting profile and context: " + e);
            if (logger.isDebugEnabled()) {
                logger.debug("Rcx: Unknown exception", e);
            }
        }

        // Attaching the context is what lets the later PAEContext.getFromRequest calls in
        // createLaunchDesktopsHandler find it.
        userContext.attachToRequest(request);
        userContext.setCertAuthenticated(false);
        CalveroAuthFilter.initializeContext(userContext, request);
        // The PortalContext returned here is discarded; only the call on the request is kept.
        PortalContext.fromRequest(request);
        return request;
    }
}
