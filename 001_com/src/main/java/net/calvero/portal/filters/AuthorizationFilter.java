/*
 * Decides, for each HTTP request that reaches it, whether the caller may go on, and prepares the
 * session for tunnelled desktop access. Requests with no PAE context, or whose broker session has
 * run out, are forwarded to a login page or refused with 403. When an earlier filter has marked
 * the request as authenticated, it checks the license, the client-reported policies against
 * server-configured ones, and the user's entitlements, then gives the session a new id and stores
 * a logout handler. Most failures are recorded with failWithNotice and the chain still runs, so
 * later code must look for the notice. It then builds or reuses the session's TunnelManager,
 * prepares a gateway session for launch requests, and calls the rest of the chain.
 */
package net.calvero.portal.filters;

import com.solbevo.vdi.broker.LinkedModeUtils;
import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.FilterUtils;
import com.solbevo.vdi.broker.filters.LicenseConfiguration;
import com.solbevo.vdi.broker.filters.ServerConfiguration;
import com.solbevo.vdi.broker.util.HttpSessionUtil;
import com.solbevo.vdi.broker.xml.XmlRequestProcessor;
import com.solbevo.vdi.broker.xml.securityserver.SSContext;
import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.ceip.perf.RatePerf;
import com.solbevo.vdi.ceip.perf.StatPerf;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResult;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.data.EntitledGEsDisabledException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.EntitlementProvider;
import com.solbevo.vdi.ob.broker.EntitlementProviderFactory;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo.Gateway;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo.GatewayType;
import com.solbevo.vdi.servercommon.onramp.OnRampHandler;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import net.calvero.pae.profile.exceptions.EntitledAppsDisabledException;
import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.PortalContext;
import net.calvero.portal.TunnelManager;
import net.calvero.portal.TunnelState;

import org.apache.commons.lang3.StringUtils;

/**
 * The inherited authenticate hook does nothing here, so this filter only authorizes requests that
 * an earlier filter has authenticated.
 */
public class AuthorizationFilter extends CalveroAuthFilter {
    /** Request attribute an authentication filter sets to "true" once the user is authenticated. */
    static final String AUTH_COMPLETE_ATTR = readyForAuthorizationKey;
   /**
    * One logger per filter instance, shared by every request for session, entitlement and policy
    * events.
    */
   private final SessionEventLogger eventLogger = new SessionEventLogger();
   private static final Logger logger = Logger.getLogger(AuthorizationFilter.class);
   /**
    * Maps a client policy value to the text shown in policy events; the lookup is case-sensitive,
    * so only exact keys get a description.
    */
   private static final Map<String, String> policyDescriptions = Map.of("ENFORCE",
         "Never connect to untrusted servers", "WARN", "Warn before connecting to untrusted servers",
         "IGNORE", "Do not verify server identity certificates");
   /**
    * When null, forwardToLogin answers 403 instead of forwarding.
    */
   private String unauthForwardPage = null;
   /**
    * When set, every HTTP request is forwarded here and none of the checks or the chain run.
    */
   private String alwaysForwardPage = null;
   /**
    * In seconds; applied to the new session that forwardToLogin creates before it forwards to the
    * login page.
    */
   private int unauthSessionTimeout = 60;
   /**
    * Cap-less mode is used only when this is true; capLessAllSessions is read only in that case
    * and otherwise stays false.
    */
   private boolean capLessAllowed = false;
   private boolean capLessAllSessions = false;
   /**
    * When true, every new TunnelManager allows all gateway selections and direct HTML access,
    * whatever the server configuration says.
    */
   private boolean coManagedAllSessions = false;
   /**
    * Overwritten on every request in doFilter and read later in getStillAuthProfiler while that
    * request is being handled.
    */
   private boolean csrfProtectionDisabled;
   private String filterName;

   @Override
   public void init(FilterConfig filterConfig) {
      super.init(filterConfig);
      this.unauthForwardPage = filterConfig.getInitParameter("unauth-forward-page");
      this.alwaysForwardPage = filterConfig.getInitParameter("always-forward-page");
      String timeoutParam = filterConfig.getInitParameter("unauth-session-timeout");
      // A value that does not parse, such as "abc", keeps the default of 60; "120" sets 120
      // seconds.
      if (timeoutParam != null) {
         try {
            this.unauthSessionTimeout = Integer.parseInt(timeoutParam);
         } catch (Exception e) {
         }
      }

      // Only the exact string "true" turns the flag on, so "TRUE" or a missing parameter leaves it
      // false.
      this.capLessAllowed = "true".equals(filterConfig.getInitParameter("cap-less-allowed"));
      if (this.capLessAllowed) {
         this.capLessAllSessions = "true".equals(filterConfig.getInitParameter("cap-less-all-sessions"));
      }

      this.coManagedAllSessions = "true".equals(filterConfig.getInitParameter("co-managed-all-sessions"));
      this.filterName = filterConfig.getFilterName();
   }

   @Override
   public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
         FilterChain filterChain) throws IOException, ServletException {
      if (logger.isTraceEnabled()) {
         logger.trace("In doFilter for " + this.filterName);
      }

      if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
         if (this.alwaysForwardPage != null) {
            servletRequest.getRequestDispatcher(this.alwaysForwardPage).forward(servletRequest,
                  servletResponse);
         } else {
            HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
            HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
            // parseBoolean gives false for null or for any value other than "true" in any case, so
            // CSRF protection stays on unless it is set explicitly.
            this.csrfProtectionDisabled = Boolean.parseBoolean(
                  CommonConfiguration.getCommonConfiguration().getStringNvp("cs-disableCSRFProtection"));

            try {
               // Creates a session if none exists, so every session lookup below has a session to
               // work with.
               HttpSession httpSession = httpServletRequest.getSession(true);
               PAEContext paeContext = PAEContext.fromRequest(httpServletRequest);
               // With no PAE context on the request there is nobody to authorize, so the chain is
               // not called.
               if (paeContext == null) {
                  if (logger.isDebugEnabled()) {
                     if (this.unauthForwardPage == null) {
                        logger.debug("paeCtx == null, returning 403");
                     } else {
                        logger.debug("paeCtx == null, forwarding to login page: " + this.unauthForwardPage);
                     }
                  }

                  this.forwardToLogin(httpServletRequest, httpServletResponse);
                  return;
               }

               PAEContext paeContext0 = PAEContext.fromSession(httpSession);
               boolean sessionExpired = false;
               // Only an initialized context has a meaningful time to live; an uninitialized one
               // skips the expiry check.
               if (paeContext0.isInitialized()) {
                  long sessionTimeToLiveMillis = paeContext0.getSessionTimeToLive();
                  // A time to live of exactly zero means the broker session is over.
                  if (sessionTimeToLiveMillis == 0L) {
                     sessionExpired = true;
                  } else {
                     int maxInactiveInterval = httpSession.getMaxInactiveInterval();
                     if (sessionTimeToLiveMillis > 0L) {
                        // The time to live is in milliseconds and is truncated to seconds, e.g.
                        // 1500 ms gives 1 s, while 999 ms gives 0 s and counts as expired.
                        int sessionTimeToLiveSeconds = (int) (sessionTimeToLiveMillis / 1000L);
                        if (sessionTimeToLiveSeconds == 0) {
                           sessionExpired = true;
                        } else {
                           // The session timeout and the cookie age are only lowered, never
                           // raised: with 600000 ms (600 s) left and an interval of 1800 s, both
                           // become 600 s. A non-positive interval is left unchanged, because a
                           // positive number of seconds is never smaller.
                           if (sessionTimeToLiveSeconds < maxInactiveInterval) {
                              maxInactiveInterval = sessionTimeToLiveSeconds;
                              this.setSessionTimeout(httpSession, sessionTimeToLiveSeconds);
                              Utils.setSessionCookieMaxAge(httpServletRequest, sessionTimeToLiveSeconds);
                           }

                           paeContext0.setMaxInactiveInterval(maxInactiveInterval);
                        }
                     } else {
                        // A negative time to live leaves the timeout alone and only copies the
                        // current interval into the context.
                        paeContext0.setMaxInactiveInterval(maxInactiveInterval);
                     }
                  }
               }

               // On expiry the timeout event is sent and the context removed before the session is
               // invalidated; the cookie age is then set to zero so the browser drops it.
               if (sessionExpired) {
                  logger.debug("Broker session has expired, logging user out.");
                  Event sessionEvent = this.eventLogger.createSessionEvent(EventType.BROKER_MACHINE_SESSION_TIMEDOUT, paeContext);
                  this.eventLogger.send(sessionEvent);
                  PAEContext.remove(httpServletRequest);

                  try {
                     httpSession.invalidate();
                     Utils.setSessionCookieMaxAge(httpServletRequest, 0);
                  } catch (IllegalStateException e) {
                     logger.debug("Session already invalidated");
                  }

                  this.forwardToLogin(httpServletRequest, httpServletResponse);
                  return;
               }

               // Only requests that an authentication filter marked with "true" go through
               // license, policy and entitlement checks; every other request goes straight to
               // tunnel setup.
               if ("true".equals(httpServletRequest.getAttribute(AUTH_COMPLETE_ATTR))) {
                  // When the license check fails, a notice has already been recorded and the chain
                  // runs without any further authorization steps.
                  if (!this.getPrepareProfiler(httpServletRequest)) {
                     filterChain.doFilter(httpServletRequest, httpServletResponse);
                     return;
                  }

                  // index 0: all required policies match; index 1: a policy is missing from the client
                  List<Boolean> serverConfiguredPoliciesMatch = new ArrayList<>(2);
                  // Starts as all matching and nothing missing; the loop below can only clear the
                  // first flag and only set the second.
                  serverConfiguredPoliciesMatch.add(Boolean.TRUE);
                  serverConfiguredPoliciesMatch.add(Boolean.FALSE);
                  Map<String, String> serverDefined = CommonConfiguration.getCommonConfiguration()
                        .getServerConfiguredPolicies();
                  // With no server-configured policies, both flags keep their starting values and
                  // the policy check passes.
                  if (serverDefined != null) {
                     PAEContext policyContext = PAEContext.fromRequest(httpServletRequest);
                     Map<String, List<String>> requiredServerDefinedPolicies = new HashMap<>();
                     Map<String, String[]> clientPolicies = httpServletRequest.getParameterMap();

                     for (Map.Entry<String, String> stringStringEntry : serverDefined.entrySet()) {
                        String policyName = stringStringEntry.getKey();
                        String policySettingLine = stringStringEntry.getValue();
                        // Each value has the form "values:REQUIRED" with an optional ":LOGEVENT",
                        // e.g. "ENFORCE,WARN:REQUIRED:LOGEVENT" gives values "ENFORCE,WARN", a
                        // required policy and an event log; it needs at least two colon-separated
                        // fields.
                        String[] policyTokens = policySettingLine.split(":");
                        String policyValues = policyTokens[0];
                        // Any second field other than exactly "REQUIRED" makes the policy
                        // advisory, so a mismatch only logs a warning.
                        String requiredPolicy = policyTokens[1];
                        boolean policyLogEvent = policyTokens.length == 3 && "LOGEVENT".equals(policyTokens[2]);
                        // The missing flag is never reset, so once one policy is absent, every
                        // later mismatch logs the upgrade message instead of the value comparison.
                        if (!clientPolicies.containsKey(policyName)) {
                           serverConfiguredPoliciesMatch.set(1, Boolean.TRUE);
                        }

                        String clientValue = httpServletRequest.getParameter(policyName);
                        boolean policyMatches = false;

                        // Matches each comma-separated server value ignoring case, so "warn"
                        // matches "ENFORCE,WARN"; an absent parameter (null) matches nothing.
                        for (String policyValue : policyValues.split(",")) {
                           if (policyValue.equalsIgnoreCase(clientValue)) {
                              policyMatches = true;
                              break;
                           }
                        }

                        if (!policyMatches) {
                           if (requiredPolicy.equals("REQUIRED")) {
                              serverConfiguredPoliciesMatch.set(0, Boolean.FALSE);
                           }

                           String message1 = MessageFormat.format(
                                 "Unable to fetch Horizon Client configured value for policy {0}. Client needs to be upgraded.",
                                 policyName);
                           String message2 = MessageFormat.format(
                                 "Client Policy {0} does not match with server configured value. Server value: {1},  Client value: {2}.",
                                 policyName, policyValues, clientValue);
                           if (requiredPolicy.equals("REQUIRED")) {
                              logger.error(serverConfiguredPoliciesMatch.get(1) ? message1 : message2);
                           } else {
                              logger.warn(serverConfiguredPoliciesMatch.get(1) ? message1 : message2);
                           }
                        }

                        // Every required policy is recorded, whether it matched or not, with its
                        // allowed values as a modifiable list.
                        if (requiredPolicy.equals("REQUIRED")) {
                           requiredServerDefinedPolicies.put(policyName,
                                 new ArrayList<>(Arrays.asList(policyValues.split(","))));
                        }

                        if (policyLogEvent) {
                           if (!policyMatches) {
                              this.logPolicyEvent(policyContext, clientValue, EventType.CLIENT_SERVER_POLICY_MISMATCHED);
                           } else {
                              this.logPolicyEvent(policyContext, clientValue, EventType.CLIENT_SERVER_POLICY_MATCHED);
                           }
                        }
                     }

                     // The required-policy map is exposed to later handlers only when some
                     // required policy failed.
                     if (!serverConfiguredPoliciesMatch.get(0)) {
                        httpServletRequest.setAttribute("clientDesiredConfigurations",
                              requiredServerDefinedPolicies);
                     }
                  }

                  // An absent policy, even an advisory one, picks the missing-policy notice over
                  // the conflict notice; either way the chain runs without the entitlement check
                  // or the session id change.
                  if (!serverConfiguredPoliciesMatch.get(0)) {
                     if (serverConfiguredPoliciesMatch.get(1)) {
                        failWithNotice(httpServletRequest, "filters.auth.missing.policy");
                     } else {
                        failWithNotice(httpServletRequest, "filters.auth.policy.conflict");
                     }

                     filterChain.doFilter(httpServletRequest, httpServletResponse);
                     return;
                  }

                  // Set before the entitlement check, because isUserEntitled accepts the user at
                  // once when on-ramp is enabled.
                  paeContext.setOnRampEnabled(OnRampHandler.getInstance().isOnRampEnabledForUser(paeContext.getUsersSIDs()));
                  String userName = AdminUtils.getUserIdentity(paeContext.getDomain(), paeContext.getUser());

                  boolean isUserEntitled;
                  try {
                     // The two disabled exceptions reach here only when no other source entitled
                     // the user; any other failure counts as not entitled.
                     isUserEntitled = this.isUserEntitled(paeContext, httpServletRequest);
                  } catch (EntitledAppsDisabledException e) {
                     auditLogger.info("USER_POOLS_DISABLED:" + paeContext.toLogString());
                     Event appsDisabledEvent = this.eventLogger.createSessionEvent(EventType.BROKER_USER_POOLS_DISABLED, paeContext);
                     this.eventLogger.send(appsDisabledEvent);
                     failWithNotice(httpServletRequest, "filters.auth.apps.disabled");
                     logger.info("User " + userName + " has failed to authenticate to View - reason: User applications disabled");
                     filterChain.doFilter(httpServletRequest, httpServletResponse);
                     return;
                  } catch (EntitledGEsDisabledException e) {
                     auditLogger.info("USER_GES_DISABLED:" + paeContext.toLogString());
                     Event gesDisabledEvent = this.eventLogger.createSessionEvent(EventType.BROKER_LMV_USER_GES_DISABLED, paeContext);
                     this.eventLogger.send(gesDisabledEvent);
                     failWithNotice(httpServletRequest, "filters.auth.ges.disabled");
                     logger.info("User " + paeContext.getUser() + " has failed to authenticate to View - reason: User global entitlements are out of scope or disabled or without any associated pools");
                     filterChain.doFilter(httpServletRequest, httpServletResponse);
                     return;
                  } catch (Exception e) {
                     logger.error("Unable to check entitlements for user " + userName);
                     logger.debug("Unable to check entitlements for user " + userName, e);
                     isUserEntitled = false;
                  }

                  if (!isUserEntitled) {
                     auditLogger.info("USER_NOT_ENTITLED:" + paeContext.toLogString());
                     Event notEntitledEvent = this.eventLogger.createSessionEvent(EventType.BROKER_USER_NOT_ENTITLED, paeContext);
                     this.eventLogger.send(notEntitledEvent);
                     failWithNotice(httpServletRequest, "filters.auth.no.entitlements");
                     logger.info("User " + userName + " has failed to authenticate to View - reason: User not entitled");
                     filterChain.doFilter(httpServletRequest, httpServletResponse);
                     return;
                  }

                  logger.info("User " + userName + " has successfully authenticated to VDM");
                  RatePerf loginRatePerf = CEIP.getLoginRatePerf();
                  // Certificate login takes precedence over delegated login, and anything else is
                  // counted as a password login.
                  if (paeContext.getCertAuthenticated()) {
                     loginRatePerf.recordEvent("cert");
                  } else if (paeContext.isDelegatedAuthentication()) {
                     loginRatePerf.recordEvent("delegated");
                  } else {
                     loginRatePerf.recordEvent("password");
                  }

                  StatPerf loginStatsPerf = CEIP.getLoginStatsPerf();
                  float withSsoPassword = 0.0F;
                  // Records 1.0 only for a non-certificate login that holds a non-blank encrypted
                  // password, and 0.0 otherwise.
                  if (!paeContext.getCertAuthenticated() && StringUtils.isNotBlank(paeContext.getEncPassword())) {
                     withSsoPassword = 1.0F;
                  }

                  loginStatsPerf.recordValue("withSsoPassword", withSsoPassword);
                  // Gives the authorized session a new id and keeps its attributes; httpSession is
                  // reassigned so the tunnel code below reads and writes the new session.
                  httpSession = this.getAuthTimingProfiler(httpServletRequest);
                  this.initializeContext(paeContext, httpServletRequest);
                  // The handler is stored once per session; one that already exists survives the
                  // id change because attributes are carried over.
                  if (LogoutHandler.fromSession(httpSession) == null) {
                     httpSession.setAttribute("paeCtx.logouthandler", new LogoutHandler(paeContext,
                           this.getRequestCapId(httpServletRequest), httpServletRequest.getServerName()));
                  }
               }

               PortalContext.fromRequest(httpServletRequest);
               // A missing action attribute gives false, so only an explicit "launchTunnel", in
               // any case, prepares a gateway session.
               boolean launchReqest = "launchTunnel".equalsIgnoreCase(
                     (String) httpServletRequest.getAttribute("action"));
               TunnelManager tunnelManager = (TunnelManager) httpSession.getAttribute(
                     "net.calvero.TunnelManager");
               // Only a Boolean TRUE attribute set by an earlier filter makes the request
               // cap-less; a string "true" does not.
               boolean capLessRequest = Boolean.TRUE.equals(
                     httpServletRequest.getAttribute("ClientTunnelRequestCapless"));
               // Requests that are not cap-less are always treated as multi-aware; cap-less ones
               // must say so explicitly.
               boolean MultiAware;
               if (capLessRequest) {
                  MultiAware = Boolean.TRUE.equals(
                        httpServletRequest.getAttribute("ClientTunnelRequestMultiAware"));
               } else {
                  MultiAware = true;
               }

               // A cap-less request always builds a new manager and replaces the one cached in the
               // session; other requests reuse the cached one.
               if (tunnelManager == null || capLessRequest) {
                  GatewaySettings desktopSetup;
                  if (this.coManagedAllSessions) {
                     desktopSetup = new GatewaySettings(true, true, true);
                  } else {
                     ServerConfiguration serverConfiguration = ServerConfiguration.getServerConfiguration();
                     // A null bypass setting counts as not bypassed, so that gateway selection
                     // stays allowed.
                     boolean allowPSGSelection = !Boolean.TRUE.equals(serverConfiguration.getBypassPSG());
                     boolean allowABSGSelection = !Boolean.TRUE.equals(serverConfiguration.getBypassABSG());
                     boolean enableDirectHTMLAccess = Boolean.TRUE.equals(
                           serverConfiguration.getDirectHTMLAccessABSG());
                     desktopSetup = new GatewaySettings(allowPSGSelection, allowABSGSelection,
                           enableDirectHTMLAccess);
                  }

                  boolean enableWhenTunnelOff = false;
                  // Order of precedence, all requiring capLessAllowed: a cap-less request, then
                  // cap-less-all-sessions, then the server bypass setting, then the common one,
                  // else false. With the server setting null and the common setting true, the
                  // result is true.
                  if (this.capLessAllowed) {
                     if (capLessRequest) {
                        enableWhenTunnelOff = true;
                     } else if (this.capLessAllSessions) {
                        enableWhenTunnelOff = true;
                     } else {
                        ServerConfiguration tunnelServerConfiguration = ServerConfiguration.getServerConfiguration();
                        Boolean bypassTunnel = tunnelServerConfiguration.getBypassTunnel();
                        if (bypassTunnel != null) {
                           enableWhenTunnelOff = bypassTunnel;
                        } else {
                           CommonConfiguration commonConfiguration = CommonConfiguration.getCommonConfiguration();
                           bypassTunnel = commonConfiguration.getBypassTunnel();
                           if (bypassTunnel != null) {
                              enableWhenTunnelOff = bypassTunnel;
                           }
                        }
                     }
                  }

                  // Direct HTML access only applies when no upstream gateway other than CS is present
                  boolean enablePspGateway = false;
                  // Considered only for HTML-access requests when ABSG selection is off; it starts
                  // enabled, and missing gateway info leaves it enabled.
                  if (!desktopSetup.allowAbsgSelection && HttpSessionUtil.isHtmlAccessRequest(httpServletRequest)) {
                     enablePspGateway = true;
                     List<Gateway> gateways = (List) httpServletRequest.getAttribute(
                           "euc.gateway.info");
                     if (gateways != null) {
                        // The labeled block ends when the gateways run out, or at the first
                        // gateway whose type is neither "unknown" nor CS, which disables the flag.
                        gatewayScan:
                        {
                           String csType = GatewayType.CS.toString();
                           Iterator gatewayIterator = gateways.iterator();

                           while (true) {
                              if (!gatewayIterator.hasNext()) {
                                 break gatewayScan;
                              }

                              Gateway gateway = (Gateway) gatewayIterator.next();
                              String type = gateway.getType();
                              if (!"unknown".equals(type) && !csType.equals(type)) {
                                 logger.trace("Upstream gateway found");
                                 enablePspGateway = false;
                                 break;
                              }
                           }
                        }
                     } else {
                        logger.debug("No gateway info!");
                     }
                  }

                  // Direct HTML access needs both the gateway scan result and the directHtmlAccess
                  // setting.
                  tunnelManager = new TunnelManager(enableWhenTunnelOff, MultiAware,
                        desktopSetup.allowPsgSelection, desktopSetup.allowAbsgSelection,
                        enablePspGateway && desktopSetup.directHtmlAccess);
                  httpSession.setAttribute("net.calvero.TunnelManager", tunnelManager);
                  // Tunnels are marked for disconnection on logout according to whether the
                  // manager is cap-less and whether it is not multi-aware.
                  LogoutHandler.setDisconnectTunnels(httpSession, tunnelManager.isCapLess(),
                        !tunnelManager.isMultiAware());
               }

               try {
                  // tunnelManager is never null here, because one is created whenever the session
                  // had none; cap-less managers need no gateway session.
                  if (launchReqest && !tunnelManager.isCapLess()) {
                     tunnelManager.prepareGatewaySession(paeContext, httpServletRequest, httpServletResponse);
                  }
               } catch (Exception e) {
                  logger.error("Error preparing gateway session for login: {}", new Object[]{e.getMessage()});
                  // The max-sessions notice is recorded only when the tunnel state is NOMORE; in
                  // every case the chain still runs.
                  if (!setLoginForm(httpServletRequest)) {
                     failWithNotice(httpServletRequest, "filters.auth.tunnel.max.sessions");
                  }
               }

               filterChain.doFilter(httpServletRequest, httpServletResponse);
            } catch (IllegalStateException e) {
               if (logger.isDebugEnabled()) {
                  if (this.unauthForwardPage == null) {
                     logger.debug("session has been invalidated by another thread, returning 403");
                  } else {
                     logger.debug("session has been invalidated by another thread, forwarding to: " + this.unauthForwardPage);
                  }
               }

               failWithNotice(httpServletRequest, "filters.auth.session.timed.out");
               this.forwardToLogin(httpServletRequest, httpServletResponse);
               return;
            }

         }
      } else {
         throw new ServletException("Only applicable to HTTP and HTTPS");
      }
   }

   /**
    * Builds one policy event for the certificate checking mode, e.g. "WARN" becomes "Warn before
    * connecting to untrusted servers". Lowercase or unknown values get a null description, and
    * String.join writes a null domain as "null".
    */
   private void logPolicyEvent(PAEContext paeContext, String newClientValue, EventType eventTypeIn) {
      Event event = this.eventLogger.create(eventTypeIn);
      event.put(EventAttribute.PROP_POLICY_VALUE,
            newClientValue == null ? null : policyDescriptions.get(newClientValue));
      event.put(EventAttribute.PROP_POLICY_DISPLAY, "certificate checking mode");
      event.put(EventAttribute.PROP_USER_DISPLAY,
            String.join("\\", paeContext.getDomain(), paeContext.getUser()));
      this.eventLogger.send(event);
   }

   /**
    * Without a login page the caller gets 403. With a security-server context or a partial logon
    * that must keep its id, it forwards as is; otherwise it first gives the session a new id and
    * the short unauthenticated timeout.
    */
   private void forwardToLogin(HttpServletRequest httpServletRequest,
         HttpServletResponse httpServletResponse) throws IOException, ServletException {
      if (this.unauthForwardPage == null) {
         httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
      } else if (SSContext.getFromSession(httpServletRequest) != null) {
         httpServletRequest.getRequestDispatcher(this.unauthForwardPage).forward(httpServletRequest,
               httpServletResponse);
      } else if (this.isMustKeepSessionId(httpServletRequest)) {
         if (logger.isTraceEnabled()) {
            logger.trace("Not changing Session Id for Partial Logon");
         }

         httpServletRequest.getRequestDispatcher(this.unauthForwardPage).forward(httpServletRequest,
               httpServletResponse);
      } else {
         if (logger.isTraceEnabled()) {
            logger.trace("Changing Session Id for Partial Logon");
         }

         HttpSession session = this.getAuthTimingProfiler(httpServletRequest);
         session.setMaxInactiveInterval(this.unauthSessionTimeout);
         httpServletRequest.getRequestDispatcher(this.unauthForwardPage).forward(httpServletRequest,
               httpServletResponse);
      }
   }

   /**
    * Final and empty, so subclasses cannot add authentication to this authorization step.
    */
   @Override
   public final void authenticate(HttpServletRequest httpServletRequest) {
   }

   // Replaces the session with a new one carrying the same attributes, so the session id changes.
   private HttpSession getAuthTimingProfiler(HttpServletRequest httpServletRequest) {
      HttpSession newSession = null;
      // Does not create a session; with none, the else branch below simply creates one.
      HttpSession session = httpServletRequest.getSession(false);
      if (session != null) {
         String oldSessionId = session.getId();
         // Attributes are read into a map first, because a session can no longer be read once it
         // is invalidated.
         HashMap<String, Object> attrMap = new HashMap<>();
         Enumeration<?> attrNames = session.getAttributeNames();

         while (attrNames.hasMoreElements()) {
            String value = (String) attrNames.nextElement();
            attrMap.put(value, session.getAttribute(value));
         }

         session.invalidate();
         // The old cookie is expired before the new session is created, so the response carries
         // only the new id.
         Utils.setSessionCookieMaxAge(httpServletRequest, 0);
         newSession = httpServletRequest.getSession(true);

         for (Map.Entry<String, Object> objectEntry : attrMap.entrySet()) {
            newSession.setAttribute(objectEntry.getKey(), objectEntry.getValue());
         }

         if (logger.isDebugEnabled()) {
            logger.debug(
                  "HTTP session ID old value: " + Redact.renderID(oldSessionId) + ", new value: " + Redact.renderID(newSession.getId())
                        + " for " + Redact.renderID(FilterUtils.getOrCreatePublicId(newSession)));
         }
      } else {
         newSession = httpServletRequest.getSession(true);
      }

      // A new CSRF token is issued, when one is needed, on the session this method has just
      // created or replaced.
      this.getStillAuthProfiler(httpServletRequest);
      return newSession;
   }

   /**
    * Returns true only for a successful or an expired-serial result; every other outcome records a
    * notice keyed to the cause and returns false.
    */
   private boolean getPrepareProfiler(HttpServletRequest httpServletRequest) {
      LicenseConfiguration licenseConfiguration = LicenseConfiguration.getLicenseConfiguration();
      LicenseCheckResult licenseCheckResult = null;

      try {
         // A WinAuthException here means an expired key could not be refreshed, which blocks
         // login.
         licenseCheckResult = licenseConfiguration.getLicenseDataWithExpiredCheck();
      } catch (WinAuthException e) {
         if (logger.isDebugEnabled()) {
            logger.debug("WinAuth license check failure, unable to refresh expired key: " + e.getMessage(), e);
         }

         logger.error("Unable to refresh expired key: " + e.getMessage());
         failWithNotice(httpServletRequest, "filters.auth.license.keyexpired");
         return false;
      }

      if (licenseCheckResult == null) {
         failWithNotice(httpServletRequest, "filters.auth.license.checkfailed");
         return false;
      } else {
         String errorKey = null;
         switch (licenseCheckResult.getResultCode()) {
            case LICENSECHECK_RESULT_SUCCESS:
               errorKey = null;
               break;
            case LICENSECHECK_RESULT_NONE_FOUND:
               errorKey = "filters.auth.license.nokey";
               break;
            case LICENSECHECK_RESULT_EXPIRED_SERIAL:
               // An expired serial is logged and allowed, so login goes on.
               logger.debug("license has expired, do not block functionality");
               errorKey = null;
               break;
            case LICENSECHECK_RESULT_INVALID_SERIAL:
               errorKey = "filters.auth.license.keyinvalid";
               break;
            // Any result code not listed above maps to the generic license error.
            default:
               errorKey = "filters.auth.license.error";
         }

         if (errorKey != null) {
            logger.error("License check failure: " + licenseCheckResult);
            failWithNotice(httpServletRequest, errorKey);
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Returns null when the lookup fails, which the caller treats as no access. A list without
    * members is empty and means no gateway access restriction.
    */
   private static List initServerRdn() {
      LdapContext ldapContext = null;
      List gatewayRDNS = null;

      try {
         ldapContext = LdapContextManager.getInstance().getLdapContext();
         // Reads only the member attribute of one fixed entry under the global properties.
         Attributes attributes = ldapContext.getAttributes("cn=ExternalGatewayAccessUsers,ou=Global,ou=Properties", new String[]{"member"});
         gatewayRDNS = Util.processMultiStringAttrNonNull(attributes, "member", "member", false);
      } catch (Exception e) {
         logger.error("Gateway Access Users: Unable to retrieve list: " + e);
      } finally {
         // Runs whether or not the lookup succeeded, so the pooled context is handed back on both
         // paths.
         Util.closeContext(ldapContext, true);
      }

      return gatewayRDNS;
   }

   private boolean isUserEntitled(PAEContext paeContext, HttpServletRequest httpServletRequest)
         throws EntitledAppsDisabledException, EntitledGEsDisabledException {
      /*
       * The user must be entitled through on-ramp, an application, a global
       * entitlement or a shadow session; otherwise login is denied.
       */
      EntitledAppsDisabledException appsDisabledException = null;
      EntitledGEsDisabledException gesDisabledException = null;
      boolean entitled = false;
      // Internal requests skip the external gateway access check. For other requests, a non-empty
      // member list restricts login to users with a SID equal, ignoring case, to the name part of
      // some member DN, and a failed lookup of the list refuses login.
      if (!isInternalGateway(httpServletRequest)) {
         // A failed lookup returns null, which refuses login outright.
         List serverRDNs = initServerRdn();
         if (serverRDNs == null) {
            return false;
         }
         boolean present = false;
         // An empty member list means no restriction, so every user passes this gate.
         if (serverRDNs != null && serverRDNs.size() > 0) {
            Set usersSids = paeContext.getUsersSIDs();

            // For each member, the inner loop scans the user's SIDs: with no match it continues
            // with the next member, with a match it breaks out, marks the user present and stops
            // the search.
            memberLoop:
            for (String serverRDN : (List<String>) serverRDNs) {
               String nameFromDN = Util.nameFromDn(serverRDN);
               Iterator iterator = usersSids.iterator();

               while (true) {
                  if (!iterator.hasNext()) {
                     continue memberLoop;
                  }

                  String sid = (String) iterator.next();
                  if (nameFromDN.equalsIgnoreCase(sid)) {
                     break;
                  }
               }

               present = true;
               break;
            }

            if (!present) {
               logger.debug("User, " + paeContext.getUser()
                     + ", rejected as not entitled because they don't have External Gateway access privilege");
               return false;
            }
         }
      }

      // On-ramp users are entitled without any other check.
      if (paeContext.isOnRampEnabled()) {
         entitled = true;
         return entitled;
      } else {
         try {
            EntitlementProvider converterMgr = EntitlementProviderFactory.getProvider();
            // Any non-empty entitlement map entitles the user; a disabled-apps exception is held
            // back so the other sources can still entitle the user.
            Map thinWinAppSettings = converterMgr.getEntitlements(paeContext, "pae-ThinWinApp", new String[0]);
            if (thinWinAppSettings != null && !thinWinAppSettings.isEmpty()) {
               entitled = true;
               return entitled;
            }
         } catch (EntitledAppsDisabledException e) {
            appsDisabledException = e;
         }

         try {
            // A disabled global-entitlement exception is also held back until every source has
            // been tried.
            if (LinkedModeUtils.getInstance().isUserEntitledForGEs(paeContext.getUserSID(),
                  paeContext.getUsersSIDs())) {
               entitled = true;
               return entitled;
            }
         } catch (EntitledGEsDisabledException e) {
            gesDisabledException = e;
         }

         // Shadow sessions count only when the request supports them and the license enables
         // collaboration; local sessions are checked before sessions across pods.
         if (Utils.hasShadowSessionSupport(httpServletRequest) && LicenseConfiguration.getLicenseConfiguration().getLicenseData().getCollaborationEnabled()) {
            List list = Utils.getShadowSessionsForUser(httpServletRequest, paeContext.getUserSID());
            if (list.size() > 0) {
               entitled = true;
               return entitled;
            }

            list = Utils.getShadowSessionsAcrossPods(httpServletRequest, paeContext);
            if (list.size() > 0) {
               entitled = true;
               return entitled;
            }
         }

         // Held-back exceptions are thrown only when no source entitled the user, apps-disabled
         // first, so doFilter can report a specific reason.
         if (!entitled) {
            if (appsDisabledException != null) {
               throw appsDisabledException;
            }

            if (gesDisabledException != null) {
               throw gesDisabledException;
            }
         }

         return entitled;
      }
   }

   @Override
   public String getAuthType() {
      return null;
   }

   /**
    * Returns false only when the tunnelState attribute equals the NOMORE value; a missing
    * attribute returns true.
    */
   public static boolean setLoginForm(HttpServletRequest httpServletRequest) {
      String tunnelState = (String) httpServletRequest.getAttribute("tunnelState");
      return !TunnelState.CapState.NOMORE.getValue().equals(tunnelState);
   }

   // Issues a fresh CSRF token after a submitting request.
   private void getStillAuthProfiler(HttpServletRequest httpServletRequest) {
      // A token is issued only when protection is on, a request processor is present on the
      // request and it reports a submit.
      if (!this.csrfProtectionDisabled) {
         XmlRequestProcessor processor = (XmlRequestProcessor) httpServletRequest.getAttribute("processor");
         if (processor != null) {
            boolean isSubmitted = processor.isProcessorDoSubmit();
            if (isSubmitted) {
               HttpSession session = httpServletRequest.getSession(false);
               if (hasCsrfProtection(session)) {
                  // A random UUID replaces the session's token, so a token from an earlier submit
                  // no longer matches.
                  session.setAttribute("csrfToken", UUID.randomUUID().toString());
               }

            }
         }
      }
   }
}
