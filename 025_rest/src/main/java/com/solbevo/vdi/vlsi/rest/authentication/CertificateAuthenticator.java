/*
 * Authenticates REST admin requests with a client certificate. It tries the certificate's SID
 * extension first, then alternate security identities looked up in Active Directory, then legacy
 * UPNs, using each only when its bit is set in the configured mapping control. authenticate
 * returns null instead of failing on bad credentials, so the authenticator chain can fall back to
 * other methods. Per-session state lives in a SessionCertAuthFlags object: it is first put on the
 * HttpSession, copied into the REST session by postAuthentication, and found there on later
 * requests, where it pins the certificate mode and UPN set for the session.
 */
package com.solbevo.vdi.vlsi.rest.authentication;

import com.solbevo.vdi.adamwrapper.ad.AdAdapter;
import com.solbevo.vdi.adamwrapper.ad.AdUserAuthInfo;
import com.solbevo.vdi.adamwrapper.ad.WinAuthAdAdapter;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.admin.be.roles.CommonUserManager;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.WrappedMessageSecurityHandler;
import com.solbevo.vdi.servercommon.auth.CertificateAuthHandler;
import com.solbevo.vdi.servercommon.auth.CertificateAuthHandler.CertAuthMode;
import com.solbevo.vdi.servercommon.auth.CertificateExtractedValues;
import com.solbevo.vdi.servercommon.commonobjects.ServletRequestHandler;
import com.solbevo.vdi.vlsi.rest.exceptions.InvalidUserCredentialsException;
import com.solbevo.vdi.vlsi.rest.reflect.impl.SessionRestImpl;
import com.vmware.vim.vmomi.server.session.SessionObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class CertificateAuthenticator implements Authenticator {
   private static final Logger log = Logger.getLogger(CertificateAuthenticator.class);

   public static final String SESSION_CERTAUTH_FLAGS = "CertAuthFlags";
   public static final String CERTAUTH_MODE = "CertAuthMode";
   private static final String name = "CertificateAuthenticator";

   /**
    * Bit flags tested against CommonConfigCache's cert auth mapping control. For example, a value
    * of 5 enables SID and legacy UPN mapping but not the custom altSecIds lookup.
    */
   private static final int LEGACY = 0x01; // bit-0
   private static final int CUSTOM = 0x02; // bit-1
   private static final int SID = 0x04; // bit-2

   /**
    * Shared by every instance and request; its mode is read again on each request rather than
    * cached here.
    */
   private static final CertificateAuthHandler certificateAuthHandler = CertificateAuthHandler.getCertificateAuthHandler();

   @Override
   public VDIContext authenticate(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
      // Only InvalidUserCredentialsException is turned into null. Other exceptions, such as
      // ADAMConnectionFailedException from a directory login, propagate to the caller.
      try {
         return this.configureSessionAndAuthenticate(request, response);
      } catch (InvalidUserCredentialsException e) {
         // return null to continue filter chain to other authenticators
         log.debug("InvalidUserCredentialsException:{}", new Object[] { e.getMessage() });
      }
      return null;
   }

   @Override
   public void postAuthentication(final HttpSession session, final SessionRestImpl restSession) {
      // The literal equals SESSION_CERTAUTH_FLAGS, so this moves the flags created on the
      // HttpSession into the REST session, where configureSessionAndAuthenticate looks for them on
      // later requests.
      if (session.getAttribute("CertAuthFlags") != null) {
         restSession.putSessionObject("CertAuthFlags", (SessionObject) session.getAttribute("CertAuthFlags"));
      }
   }

   @Override
   public String getName() {
      return name;
   }

   @SuppressWarnings("unchecked")
   private VDIContext configureSessionAndAuthenticate(final HttpServletRequest request, final HttpServletResponse response) throws ADAMConnectionFailedException, MessageSecurityException,
            InvalidUserCredentialsException {
      final HttpSession session = request.getSession();

      // Flags are read from the REST session, not the HttpSession. Before postAuthentication has
      // run there are none, and a fresh object is made.
      final SessionRestImpl restSession = (SessionRestImpl) session.getAttribute("RestSession");
      SessionCertAuthFlags sessionCertAuthFlags = null;

      if (restSession != null) {
         sessionCertAuthFlags = (SessionCertAuthFlags) restSession.getSessionObject(SESSION_CERTAUTH_FLAGS);
      }

      if (sessionCertAuthFlags == null) {
         sessionCertAuthFlags = new SessionCertAuthFlags();
         // Kept on the HttpSession so that postAuthentication can copy it into the REST session
         // once one exists.
         session.setAttribute(SESSION_CERTAUTH_FLAGS, sessionCertAuthFlags);
      }

      // The currently configured mode is exposed both as a request attribute, which LoginServlet
      // reads, and as a response header. This happens on every request, including those that end
      // unauthenticated.
      final CertAuthMode certAuthMode = certificateAuthHandler.getCertAuthMode();
      request.setAttribute(CERTAUTH_MODE, certAuthMode.name());
      response.addHeader(Constants.HEADER_CERTAUTH_MODE, certAuthMode.name());

      // The session keeps the mode seen on its first request, so a later configuration change to
      // or from OFF does not affect existing sessions. The required flag passed below still
      // follows the current mode.
      CertAuthMode sessionCertAuthMode = sessionCertAuthFlags.sessionCertAuthMode;
      if (sessionCertAuthMode == null) {
         sessionCertAuthMode = certAuthMode;
         sessionCertAuthFlags.sessionCertAuthMode = sessionCertAuthMode;
      }

      if (CertAuthMode.OFF == sessionCertAuthMode) {
         return null;
      }

      // The attribute is a numeric string; when it is absent or its value is 0 or less, the
      // certificate is treated as error-free.
      final Object error = request.getAttribute("com.solbevo.vdi.cert.int.error");
      final Integer errorCode = (error == null) ? null : Integer.valueOf((String) error);
      if (errorCode != null && errorCode > 0) {
         // For example, OPTIONAL mode with code 1 returns null. Code 3 in any enabled mode stores
         // message key filters.auth.smartcard.3 and throws, and authenticate turns that into null.
         if (CertAuthMode.OPTIONAL == sessionCertAuthMode && errorCode == 1) {
            // In OPTIONAL mode error code 1 is tolerated and other authenticators may proceed
            return null;
         }
         request.getSession(true).setAttribute("certAuthMessageKey", "filters.auth.smartcard." + errorCode);
         throw new InvalidUserCredentialsException("Invalid Certificate " + errorCode);
      }

      final MessageSecurityHandler handler = new WrappedMessageSecurityHandler(JMSMessageSecurity.getHandler());
      final CertificateExtractedValues values = new CertificateExtractedValues(request, errorCode, handler);
      // A null signature means no certificate was supplied, so other authenticators may handle the
      // request.
      if (values.signature == null) {
         // return null for no cert supplied.
         return null;
      }

      final int certMappingControl = CommonConfigCache.getInstance().getCertAuthMappingControl();

      // Once a SID is present and SID mapping is on, the outcome is final. A null context throws
      // inside the try and is rewrapped by the catch, so the altSecIds and UPN mappings are not
      // tried.
      if ((values.sid != null) && ((certMappingControl & SID) == SID)) {
         try {
            final VDIContext vdiContext = this.authenticateAndSetSessionFlagsUsingSid(request, response, values.sid, (certAuthMode == CertAuthMode.REQUIRED), sessionCertAuthFlags);

            if (vdiContext != null) {
               return vdiContext;
            } else {
               throw new InvalidUserCredentialsException("Cannot create context using certificate SID extension");
            }
         } catch (final Exception e) {
            throw new InvalidUserCredentialsException("Cannot authenticate using certificate SID extension: " + e.getMessage());
         }
      }
      if (!values.customStrings.isEmpty() && ((certMappingControl & CUSTOM) == CUSTOM)) {
         final AdAdapter adAdapter = WinAuthAdAdapter.getInstance();
         try {
            // If no user is found, the login yields no context, or a WinAuthException occurs,
            // control falls through to the UPN mapping. Any other exception ends authentication.
            final Set<String> altSecIds = new HashSet<>(values.customStrings);
            AdUserAuthInfo uInfow = adAdapter.getUserByMatchingAltSecIds(altSecIds, true, null);

            if (uInfow == null) {
               log.debug("Cannot lookup user using altSecIds");
            } else {
               // The user found by altSecIds is logged in through its SID, sharing the SID path's
               // session-flag and login-event handling.
               final VDIContext vdiContext = this.authenticateAndSetSessionFlagsUsingSid(request,
                           response,
                           uInfow.getUserSid(),
                           (certAuthMode == CertAuthMode.REQUIRED),
                           sessionCertAuthFlags);
               if (vdiContext != null) {
                  return vdiContext;
               } else {
                  log.debug("Cannot authenticate user using altSecIds");
               }
            }
         } catch (final Exception e) {
            if (!(e instanceof WinAuthException)) {
               throw new InvalidUserCredentialsException("Cannot authenticate user using altSecIds: {}" + e.getMessage());
            } else {
               log.error("Cannot lookup user using altSecIds");
            }
         }
      }
      if (!values.legacyUpns.isEmpty() && ((certMappingControl & LEGACY) == LEGACY)) {
         final Set<String> upns = new HashSet<>(values.legacyUpns);
         // A null result covers two cases: the session was invalidated after a UPN change, or the
         // session already has this UPN set recorded, since no new login is made then.
         final VDIContext vdiContext = this.authenticateAndSetSessionFlags(request, response, session, upns, (certAuthMode == CertAuthMode.REQUIRED), sessionCertAuthFlags);

         if (vdiContext != null) {
            return vdiContext;
         } else {
            throw new InvalidUserCredentialsException("Cannot authenticate user using UPNs");
         }
      }
      // Reached when no enabled mapping both had certificate data and produced a context or threw.
      throw new InvalidUserCredentialsException("Smart Card auth failed for Admin.");
   }

   private VDIContext authenticateAndSetSessionFlags(final HttpServletRequest request, final HttpServletResponse response, final HttpSession session, final Set<String> upns, final boolean required,
            final SessionCertAuthFlags sessionCertAuthFlags) throws ADAMConnectionFailedException {
      VDIContext vdiContext = null;
      String submittedName = null;

      // compare certificate UPN stored in session
      final Set<String> sessionUpns = sessionCertAuthFlags.upns;

      // A certificate presenting a different UPN set from the one bound to the session ends the
      // session rather than switching users.
      if ((sessionUpns != null) && !sessionUpns.equals(upns)) {
         // invalidate session
         log.warn("Session UPN value has changed from {}, invalidating session", new Object[] { sessionUpns });
         session.invalidate();
         return null;
      }
      // Read before getVdiContext may overwrite the stored flag.
      final boolean sessionRequired = sessionCertAuthFlags.required;

      // Login runs only when the set differs from the stored one, which here means the first
      // certificate login of the session. The logon UPN is chosen from the set by
      // CertificateAuthHandler.getLogonUpn.
      if (!Objects.equals(upns, sessionUpns)) {
         final String upn = CertificateAuthHandler.getLogonUpn(upns);
         try {
            vdiContext = CommonUserManager.loginWithoutUIPrivilege(upn);
            submittedName = vdiContext.getUserContext().getUPN();
            log.debug("vdi context created. submittedName: {}", new Object[] { submittedName });
         } catch (ADAMConnectionFailedException e) {
            // The failure is reported with a null context before the exception is rethrown past
            // authenticate.
            AuthenticatorUtil.sendLoginEvent(vdiContext, upn, getGatewayPath(request));
            throw e;
         }
         // Recorded only after a successful login, so a failed attempt leaves the session able to
         // retry with any UPN set.
         sessionCertAuthFlags.upns = upns;
         sessionCertAuthFlags.upn = upn;
      }

      return this.getVdiContext(request, response, required, sessionCertAuthFlags, vdiContext, submittedName, sessionRequired);
   }

   private VDIContext authenticateAndSetSessionFlagsUsingSid(final HttpServletRequest request, final HttpServletResponse response, final String sid, final boolean required,
            final SessionCertAuthFlags sessionCertAuthFlags) throws ADAMConnectionFailedException {
      VDIContext vdiContext = null;
      String submittedName = null;
      final boolean sessionRequired = sessionCertAuthFlags.required;

      // A null SID skips login, leaving a null context to be returned.
      if (sid != null) {
         try {
            vdiContext = CommonUserManager.loginBySid(sid);
            submittedName = vdiContext.getUserContext().getUPN();
            log.debug("vdi context created. submittedName: {}", new Object[] { submittedName });
         } catch (ADAMConnectionFailedException e) {
            // submittedName is still null here because it is only set after loginBySid returns.
            AuthenticatorUtil.sendLoginEvent(vdiContext, submittedName, getGatewayPath(request));
            throw e;
         }
      }
      return this.getVdiContext(request, response, required, sessionCertAuthFlags, vdiContext, submittedName, sessionRequired);
   }

   private VDIContext getVdiContext(final HttpServletRequest request, final HttpServletResponse response, final boolean required, final SessionCertAuthFlags sessionCertAuthFlags, VDIContext vdiContext,
            String submittedName, final boolean sessionRequired) {
      // compare certificate required flag stored in session
      if (required != sessionRequired) {
         // The stored required flag follows the current mode whenever it differs from the
         // session's value.
         log.debug("Applying required flag for smartcard auth: {}", new Object[] { required });
         sessionCertAuthFlags.required = required;
      }

      // A non-null name means a login just succeeded, so only then is a login event sent from
      // here.
      if (submittedName != null) {
         AuthenticatorUtil.sendLoginEvent(vdiContext, submittedName, this.getGatewayPath(request));
      }
      AuthenticatorUtil.addUserOrGroupIdInResponseHeader(vdiContext, response);
      return vdiContext;
   }

   private List<String> getGatewayPath(final HttpServletRequest request) {
      // Gateway headers are processed before the euc.gateway.path attribute is read as a list for
      // the login event.
      ServletRequestHandler.handleGatewayHeaders(request, false);
      return (List<String>) request.getAttribute("euc.gateway.path");
   }

   /**
    * Non-static inner class stored as a SessionObject. Its fields are package-private, and
    * LoginServlet reads sessionCertAuthMode directly.
    */
   class SessionCertAuthFlags implements SessionObject {
      CertAuthMode sessionCertAuthMode; // cert auth mode kept for the session
      Set<String> upns;
      String upn; // upn used for logon
      boolean required;// is cert auth required

      @Override
      public void sessionClosed() {
         // Closing the session clears the mode and UPN binding so a later session starts from the
         // current configuration; the required flag is left unchanged.
         this.sessionCertAuthMode = null;
         this.upns = null;
         this.upn = null;
      }
   }
}
