/*
 * Logs a client on as a configured unauthenticated user, optionally requiring it to solve client
 * puzzles first. init must run first: it fetches the shared UnauthenticatedAccessUtils, which
 * every other method relies on. authenticate reads the requested auth type from request parameters
 * and rejects non-internal gateways. With puzzle support, it spans two requests: the
 * "unauthenticated" request stores an UnauthenticatedAccessHandler in the session under "handler".
 * The "clientpuzzle" request reads it back, checks timing and solutions, and resumes the logon.
 * The user name is then checked and a PAEContext is built when the session has none. Finally the
 * cert-SSO source is chosen, or an event is logged and the request fails.
 */
package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.certssoutil.CertSsoDefs;
import com.solbevo.vdi.certssoutil.CertSsoEnv;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.fsp.FSPUpdateTask;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.commonutils.Truncate;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.AuthorizationFilter;
import net.calvero.portal.filters.CalveroAuthFilter;
import net.calvero.portal.filters.CalveroAuthFilter.SsoCredentialFamily;

import org.apache.commons.lang3.StringUtils;

public class UnauthenticatedAccessFilter extends CalveroAuthFilter {
   private static final Logger logger = Logger.getLogger(UnauthenticatedAccessFilter.class);
   /**
    * Assigned only in init, so shouldAuthenticate, authenticate and destroy expect init to have
    * run.
    */
   private UnauthenticatedAccessUtils unauthenticatedUtils;

   @Override
   protected final boolean shouldAuthenticate(HttpServletRequest request) {
      // Both conditions must hold. hasUnauthenticatedSupport only looks at an existing session and
      // never creates one.
      return this.unauthenticatedUtils.isUnauthenticatedAccessEnabled() && hasUnauthenticatedSupport(request);
   }

   @Override
   public void init(FilterConfig config) {
      super.init(config);
      this.unauthenticatedUtils = UnauthenticatedAccessUtils.getInstance();
      this.unauthenticatedUtils.setServletContext(config.getServletContext());
   }

   @Override
   public String getAuthType() {
      return "unauthenticated";
   }

   @Override
   public SsoCredentialFamily getSsoFamily() {
      // The family is AD_PASSWORD whatever hybrid logon mode the user later gets.
      return SsoCredentialFamily.AD_PASSWORD;
   }

   @Override
   public final String getRequestedAuthType(HttpServletRequest req) {
      // The parameter name is built from the auth type, e.g. "authType-unauthenticated=TRUE"
      // returns "unauthenticated". If both parameters are true, "unauthenticated" wins over
      // "clientpuzzle", and with neither the result is null.
      if ("true".equalsIgnoreCase(req.getParameter("authType-" + this.getAuthType()))) {
         return this.getAuthType();
      } else {
         return "true".equalsIgnoreCase(req.getParameter("authType-clientpuzzle")) ? "clientpuzzle" : null;
      }
   }

   @Override
   protected final boolean isSsoContinuationRequired(HttpServletRequest req) {
      return false;
   }

   @Override
   @SneakyThrows
   public final void authenticate(HttpServletRequest request) {
      String authType = this.getRequestedAuthType(request);
      // No matching parameter: the request is left alone and no session is created.
      if (authType == null) {
         logger.debug("checkAuthenticated - Requested authtype is not unauthenticated access, ignoring the request");
      } else if (!isInternalGateway(request)) {
         throw new FatalAuthException("Unauthenticated access is not supported with external gateways.", "filters.auth.unauthenticated.failedDueToExternalGateway");
      } else {
         HttpSession session = request.getSession(true);
         // When canContinueSession is false, the method ends quietly without authenticating.
         if (this.canContinueSession(session, request)) {
            UnauthenticatedAccessHandler portalAccessHandler = null;
            String upn = null;
            boolean isClientPuzzleSupportEnabled = false;
            // Only the first request resolves and checks the UPN here. On a "clientpuzzle" request
            // the UPN is taken later from the stored handler.
            if ("unauthenticated".equalsIgnoreCase(authType)) {
               upn = this.getAuthTimingProfiler(request);
               if (!this.unauthenticatedUtils.isUnauthenticatedUpn(upn)) {
                  throw new FatalAuthException("Unauthenticated access attempt but no valid user name supplied.", "filters.auth.unauthenticated.failed");
               }
            }

            Map clientPuzzleParams = this.unauthenticatedUtils.getClientPuzzleParams();
            // c is the maximum challenge count, with 2 passed as the default. When c is 0 or less,
            // puzzle handling is skipped and puzzle support stays false.
            int c = ClientPuzzlesUtil.getIntParam(clientPuzzleParams, "challengesMax", 2);
            if (c > 0) {
               HttpSession session1 = request.getSession(false);
               HashSet<String> clientSupportedApiFeatures = (HashSet<String>)session1.getAttribute(clientSupportedXmlApiFeaturesKey);
               // Puzzles are used only when the client's advertised XML API feature set, kept in
               // the session, contains "clientPuzzle".
               isClientPuzzleSupportEnabled = clientSupportedApiFeatures != null && clientSupportedApiFeatures.contains("clientPuzzle");
               // A client without puzzle support continues without puzzles unless configuration
               // makes them required.
               if (!isClientPuzzleSupportEnabled && this.unauthenticatedUtils.isClientPuzzleFeatureRequired()) {
                  throw new FatalAuthException("Client puzzles are REQUIRED for unauthenticated access attempts but client does not support them", "filters.auth.unauthenticated.failed");
               }
            }

            int k;
            if (isClientPuzzleSupportEnabled) {
               // First request: issue the puzzles and wait for the client's solution.
               if ("unauthenticated".equalsIgnoreCase(authType)) {
                  // Here k is the starting difficulty (default 21) and is passed to the handler's
                  // constructor.
                  k = ClientPuzzlesUtil.getIntParam(clientPuzzleParams, "difficultyMin", 21);
                  portalAccessHandler = new UnauthenticatedAccessHandler(UnauthenticatedAccessHandler.unauthenticatedAccessState.CLIENT_PUZZLE_REQUEST, k);
                  ClientPuzzlesUtil.generatePuzzles(portalAccessHandler, clientPuzzleParams);
                  if (logger.isDebugEnabled()) {
                     logger.debug("Client puzzles generated by broker. Ready to be sent to client. Puzzle params are: c=" + c + ", k=" + k);
                  }

                  portalAccessHandler.setUpn(upn);
                  // The handler is stored so the follow-up "clientpuzzle" request can find it. The
                  // start time is stamped just before returning, so elapsed time covers the
                  // client's round trip.
                  this.setAuthAttribute(session, "handler", portalAccessHandler);
                  AuthorizationFilter.setLoginForm(request);
                  portalAccessHandler.setStartTime(TimeUtil.getPrecisionDurationStart());
                  return;
               }

               if ("clientpuzzle".equalsIgnoreCase(authType)) {
                  portalAccessHandler = (UnauthenticatedAccessHandler)this.getAuthAttribute(session, "handler");
                  // No stored handler means "clientpuzzle" arrived before the puzzles were issued
                  // in this session.
                  if (portalAccessHandler == null) {
                     throw new FatalAuthException("Unauthenticated access attempt but client sent request in incorrect order in xml api.", "filters.auth.unauthenticated.failed");
                  }

                  portalAccessHandler.setElapsedTime(TimeUtil.getPrecisionDuration(portalAccessHandler.getStartTime(), TimeUtil.Units.MILLISECONDS));
                  if (logger.isDebugEnabled()) {
                     logger.debug("No of milliseconds client took to solve Puzzles: " + portalAccessHandler.getElapsedTime());
                  }

                  // Solved faster than the minimum time: send a new, harder challenge.
                  k = ClientPuzzlesUtil.getIntParam(clientPuzzleParams, "minSolutionTime", 500);
                  // k now holds the minimum solution time in milliseconds (default 500). Example:
                  // an answer after 320 ms is too fast, so new puzzles are generated, the state
                  // goes back to CLIENT_PUZZLE_REQUEST, the timer restarts and the method returns
                  // without checking solutions. An answer after 800 ms goes on to verification.
                  if (portalAccessHandler.getElapsedTime() < (long)k) {
                     portalAccessHandler.setState(UnauthenticatedAccessHandler.unauthenticatedAccessState.CLIENT_PUZZLE_REQUEST);
                     ClientPuzzlesUtil.generatePuzzles(portalAccessHandler, clientPuzzleParams);
                     if (logger.isDebugEnabled()) {
                        logger.debug("Previous challenge was too easy for this client, sending new challenge with increased difficulty");
                     }

                     portalAccessHandler.setStartTime(TimeUtil.getPrecisionDurationStart());
                     return;
                  }

                  upn = portalAccessHandler.getUpn();
                  // Solutions come from the hyphenated "clientpuzzle" "solution" parameter as a
                  // comma-separated list and are checked against the handler's stored puzzles.
                  String[] solutions = this.getHyphenatedParameter(request, authType, "solution").split(",");
                  if (!ClientPuzzlesUtil.verifySolutions(solutions, portalAccessHandler.getPuzzles())) {
                     throw new FatalAuthException("Unauthenticated access attempt but client could not solve puzzles.", "filters.auth.unauthenticated.failed");
                  }

                  if (logger.isDebugEnabled()) {
                     logger.debug("Client puzzles solved correctly by client.");
                  }
               }
            } else if (!"unauthenticated".equalsIgnoreCase(authType)) {
               throw new FatalAuthException("Unauthenticated access attempt but client sent incorrect xml request.", "filters.auth.unauthenticated.failed");
            }

            if (portalAccessHandler != null) {
               // The handler is non-null here only after verified solutions, because the
               // first-request path has already returned.
               portalAccessHandler.setState(UnauthenticatedAccessHandler.unauthenticatedAccessState.CLIENT_PUZZLE_SOLVED);
            }

            if (upn == null) {
               // Fallback for when no earlier step supplied a UPN, such as a handler whose stored
               // UPN is null.
               upn = this.getAuthTimingProfiler(request);
            }

            // Final check for every path: the UPN must exist, pass AdminUtils.isAUpn, and be
            // configured as an unauthenticated UPN.
            if (upn == null || !AdminUtils.isAUpn(upn) || !this.unauthenticatedUtils.isUnauthenticatedUpn(upn)) {
               throw new FatalAuthException("Unauthenticated access attempt but no valid user name supplied.", "filters.auth.unauthenticated.failed");
            }

            if (logger.isDebugEnabled()) {
               logger.debug("Unauthenticated access logon being done using UPN: " + upn);
            }

            PAEContext context = PAEContext.fromSession(session);
            // An existing context in the session is reused. Only a newly built one is bound to the
            // request, marks the auth type used and requests an FSP update.
            if (context == null) {
               context = this.addTimingBreakdown(request, upn);
               context.bindToRequest(request);
               this.markAuthTypeUsed(session);
               FSPUpdateTask.getInstance().requestFSPUpdate(context.getUser(), context.getDomain(), context.getUserSID(), context.getUsersSIDs());
            }

            // Cert SSO is chosen when it is enabled for unauthenticated access or the UPN has
            // hybrid logon info. Otherwise the source is set to Off and password logon is used.
            if (!CertSsoEnv.isEnabledForUnauthenticatedAccess() && !unauthenticatedUtils.hasHybridLogonInfo(upn)) {
               context.setCertSsoAuthenticatorSource(CertSsoDefs.CertSsoAuthSource.UnauthenticatedAccessOff);
               if (unauthenticatedUtils.isUnauthenticatedUser(upn)) {
                  logger.debug("UnauthenticatedAccessFilter (HybridLogon) is using Username/Password");
               }
            } else {
               String domainFQDN = CertSsoEnv.getDomainFqdn(context.getDomain());
               if (StringUtils.isBlank(domainFQDN)) {
                  context.setCertSsoAuthenticatorSource(CertSsoDefs.CertSsoAuthSource.UnauthenticatedAccessOff);
                  String errMsg = Truncate.truncateUserName(upn) + " : UnauthenticatedAccessFilter (HybridLogon using CertSso) was not able to find domain fqdn of user, domain: " + context.getDomain();
                  logger.error("{}{}", "CertSso: ", errMsg);
                  logAndThrowFailure(request, upn, errMsg, "filters.auth.unauthenticated.hybridlogon.failed");
               } else if (!CertSsoEnv.hasActiveConnector(domainFQDN)) {
                  context.setCertSsoAuthenticatorSource(CertSsoDefs.CertSsoAuthSource.UnauthenticatedAccessOff);
                  String errMsg = Truncate.truncateUserName(upn) + " : UnauthenticatedAccessFilter (HybridLogon using CertSso) was not able to find active connector for domain: " + context.getDomain();
                  logger.error("{}{}", "CertSso: ", errMsg);
                  logAndThrowFailure(request, upn, errMsg, "filters.auth.unauthenticated.hybridlogon.failed");
               }

               // logAndThrowFailure always throws, so this runs only when a domain FQDN was found
               // and it has an active connector.
               context.setCertSsoAuthenticatorSource(CertSsoDefs.CertSsoAuthSource.UnauthenticatedAccessOn);
               logger.debug("{}UnauthenticatedAccessFilter (HybridLogon) is using CertSso", "CertSso: ");
            }

         }
      }
   }



   @SneakyThrows
   private static void logAndThrowFailure(HttpServletRequest req, String upn, String errMsg, String resourceKey) {
      SessionEventLogger sessionEvent = new SessionEventLogger();
      sessionEvent.logRequestUser(req, upn);
      sessionEvent.createAndSend(EventType.BROKER_UNAUTHENTICATED_ACCESS_FAILED);
      throw new FatalAuthException(errMsg, resourceKey);
   }

   @Override
   protected final boolean canContinueSession(HttpSession session, HttpServletRequest req) {
      // The client must have advertised "unauthenticated" support and requested one of the two
      // auth types.
      if (!hasUnauthenticatedSupport(req)) {
         if (logger.isDebugEnabled()) {
            logger.debug("Client does not have unauthenticated access support , so do not authenticate the user as unauthenticated.");
         }

         return false;
      } else if (null == this.getRequestedAuthType(req)) {
         if (logger.isDebugEnabled()) {
            logger.debug("Requested authtype is not unauthenticated, so do not authenticate the user as unauthenticated user.");
         }

         return false;
      } else {
         return true;
      }
   }

   private static boolean hasUnauthenticatedSupport(HttpServletRequest req) {
      // getSession(false) avoids creating a session; without one the result is false.
      HttpSession session = req.getSession(false);
      if (session != null) {
         // This is the set of auth names the client reported, kept in the session under the
         // inherited key.
         Set<String> hasAuths = (Set<String>)session.getAttribute(clientHasAuthNamesKey);
         if (hasAuths != null && hasAuths.contains("unauthenticated")) {
            return true;
         }
      }

      return false;
   }

   @SneakyThrows
   private PAEContext addTimingBreakdown(HttpServletRequest req, String upn) {
      try {
         HashSet<String> upns = new HashSet(1);
         upns.add(upn);
         PAEContext context = this.findUserByCertificate(LocalizedMessageSource.getInstance(), upns);
         context.setUnauthenticatedAccess(true);
         if (this.unauthenticatedUtils.isUnauthenticatedUser(upn)) {
            context.setHybridLogonMode(HybridLogonInfo.HybridLogonMode.Password);
         } else if (this.unauthenticatedUtils.hasHybridLogonInfo(upn)) {
            context.setHybridLogonMode(HybridLogonInfo.HybridLogonMode.TrueSSO);
         } else {
            context.setHybridLogonMode(HybridLogonInfo.HybridLogonMode.Disabled);
         }

         context.setLoginUpn(upn);
         return context;
      } catch (Exception e) {
         EventType eventType = EventType.BROKER_UNAUTHENTICATED_ACCESS_FAILED;
         if (e instanceof WinAuthException) {
            eventType = EventType.BROKER_UNAUTHENTICATED_ACCESS_FAILED_TO_GET_AD_USER_INFO;
         }

         SessionEventLogger sessionEvent = new SessionEventLogger();
         sessionEvent.logRequestUser(req, upn);
         sessionEvent.createAndSend(eventType);
         throw new FatalAuthException("Error instantiating PAEContext for " + Truncate.truncateUserName(upn) + " : " + e, "filters.auth.unauthenticated.failed");
      }
   }

   // Falls back to the configured default user when no user name was supplied.
   @SneakyThrows
   private String getAuthTimingProfiler(HttpServletRequest request) {
      String loginName = this.getHyphenatedParameter(request, "unauthenticated", "username");
      // The default user is read only when the "username" parameter is blank (null, empty or
      // whitespace). If both are blank the request fails; otherwise the login name is mapped to a
      // UPN.
      if (StringUtils.isBlank(loginName) && StringUtils.isBlank(loginName = this.unauthenticatedUtils.getDefaultUser())) {
         logger.error("Error unauthenticated access username is missing and default unauthenticated access user is not set or has invalid configuration");
         throw new FatalAuthException("Missing parameter: username", "filters.auth.unauthenticated.username.missing");
      } else {
         return this.unauthenticatedUtils.getUpnForLoginName(loginName);
      }
   }

   @Override
   public void destroy() {
      // The shared utils are released before the parent filter's own teardown.
      this.unauthenticatedUtils.destroy();
      super.destroy();
   }
}
