/*
 * Handles JSON username/password or JWT logins posted to the REST login URI, and returns null for
 * any other request so other authenticators can try. A body with a jwt field logs in by the
 * token's SID claim. Otherwise name, domain and an encrypted passwd field are used, with the
 * password unpacked through the key derivation context kept in the REST session. When smart card
 * auth is REQUIRED, password login succeeds only for admins holding API_SMART_CARD_BYPASS on the
 * root access group. Failed directory logins raise a per-session fail count, which feeds the delay
 * check on the next attempt.
 */
package com.solbevo.vdi.vlsi.rest.authentication;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.admin.be.roles.CommonUserManager;
import com.solbevo.vdi.admin.be.roles.MyPermission;
import com.solbevo.vdi.admin.be.roles.PermissionManager;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.auth.CertificateAuthHandler;
import com.solbevo.vdi.servercommon.auth.CertificateAuthHandler.CertAuthMode;
import com.solbevo.vdi.servercommon.commonobjects.ServletRequestHandler;
import com.solbevo.vdi.sso.service.adminSSOImpl.JwtConfig;
import com.solbevo.vdi.sso.util.AdminSSOUtil;
import com.solbevo.vdi.vlsi.rest.reflect.impl.SessionRestImpl;
import com.solbevo.vdi.vlsi.rest.util.HttpMediaTypeParser;
import com.solbevo.vdi.vlsi.server.authentication.AuthFailCountContext;
import com.solbevo.vdi.vlsi.server.authentication.KeyDerivationContext;
import com.solbevo.vdi.vlsi.server.util.CommonUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;

public class JsonAuthenticator implements Authenticator {
   private static final String name = "JsonAuthenticator";
   private static final String loginUri = "rest/v1/login";
   private static final Logger log = Logger.getLogger(JsonAuthenticator.class);

   private static final String ROOT_ACCESS_GROUP = "/";

   private static final CertificateAuthHandler certificateAuthHandler = CertificateAuthHandler.getCertificateAuthHandler();

   private static final PermissionManager permissionManager = PermissionManager.getInstance();

   public static final String AUTH_FAIL_COUNT = "windows-password-failcount";

   @Override
   @SuppressWarnings("unchecked")
   public VDIContext authenticate(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
      if (!"post".equalsIgnoreCase(request.getMethod())) {
         // support POST only
         return null;
      }

      final String uri = request.getRequestURI();
      // This is a substring match, so any URI that contains rest/v1/login qualifies.
      if (!uri.contains(loginUri)) {
         // check for login URL
         return null;
      }

      final MediaType mediaType = HttpMediaTypeParser.getContentType(request);
      // A missing content type gives a null media type, which is logged as "null" and rejected.
      if (!MediaType.APPLICATION_JSON.isCompatibleWith(mediaType)) {
         // handle JSON only
         log.debug("Unsupported content type: " + (mediaType == null ? "null" : mediaType.toString()));
         return null;
      }

      // parse request
      final BufferedReader reader = request.getReader();
      final Gson gson = new Gson();
      final Type type = new TypeToken<Map<String, String>>() {}.getType();
      // Every body value is read as a string keyed by field name.
      final Map<String, String> credential = gson.fromJson(reader, type);
      VDIContext vdiContext = null;
      String submittedName = null;
      final String jwt = credential.get("jwt");
      
      final HttpSession session = request.getSession(); 
      // A jwt field takes precedence, and any name or passwd fields are ignored.
      if (jwt != null) {
         final Map<String, Object> claims = AdminSSOUtil.parseSidJwtToken(jwt);
         // An invalid token leaves claims null, so vdiContext and submittedName stay null and the
         // method returns null without a login event.
         if (claims != null) {
            final String sid = (String)claims.get(JwtConfig.getJwtClaimSid());
            log.debug("Login with sid = " + sid);
            submittedName = (String)claims.get(JwtConfig.getJwtClaimUser());
            vdiContext = CommonUserManager.loginBySid(sid);
            if (vdiContext != null) {
               // Marks the session as JWT-based, but only when loginBySid produced a context.
               session.setAttribute("JwtTokenSession", true);
            }
         }
      } else {
         final String userName = credential.get("name");
         KeyDerivationContext keyContext = null;
         final SessionRestImpl restSession = (SessionRestImpl) session.getAttribute("RestSession");
         AuthFailCountContext authFailContext = null;
         // Without a REST session, the password is unpacked with a null key context and no earlier
         // failures are counted.
         if (restSession != null) {
            keyContext = (KeyDerivationContext) restSession.getSessionObject("keyDerivationParmas");
            authFailContext = (AuthFailCountContext)restSession.getSessionObject(AUTH_FAIL_COUNT);
         }
         // A missing passwd field leaves the password null for the checks below.
         final String passwdField = credential.get("passwd");
         final byte[] msgBytes = passwdField == null ? null : passwdField.getBytes(StandardCharsets.UTF_8);
         final DestroyableString reEncryptedMsg = msgBytes == null ? null : CommonUtils.unpackSensitiveData(keyContext, msgBytes, null, true);
         final String password = reEncryptedMsg == null ? null : reEncryptedMsg.getCipherString();

         // This is checked after the password is unpacked. With E2E enforced, a request without a
         // key agreement never reaches the login.
         if (keyContext == null && CommonConfigCache.getInstance().isEnforceE2EEncryption()) {
            // E2E key agreement is required
            log.debug("E2E key agreement is required");
            return null;
         }

         final String domain = credential.get("domain");
         
         int authFailCount = 0;
         if (authFailContext != null) {
            authFailCount = authFailContext.getFailCount();
         }

         // Any missing field returns null without a login event, since submittedName stays null.
         if ((userName == null) || (password == null) || (domain == null)) {
            log.debug("Invalid JSON credentials");
         } else {
            // For example, domain " corp " and name "alice" give corp\alice, and a blank domain
            // gives \alice.
            submittedName = (StringUtils.isBlank(domain) ? "" : domain.trim()) + "\\" + (StringUtils.isBlank(userName) ? "" : userName.trim());
            final long startTime = TimeUtil.getElapsedTimeMillis();
            try {
               vdiContext = CommonUserManager.loginWithoutUIPrivilege(userName, password, domain);
               // The mode is read on every request, not pinned per session as in
               // CertificateAuthenticator.
               if (certificateAuthHandler.getCertAuthMode() == CertAuthMode.REQUIRED) {
                  final MyPermission userPermission = permissionManager.getMyPermissions(vdiContext);
                  // Privileges are checked under the root access group "/". Before the error is
                  // thrown, the context is released and cleared.
                  if (!userPermission.getEffectivePrivileges().get(ROOT_ACCESS_GROUP).contains(AdminPrivilege.API_SMART_CARD_BYPASS)) {

                     vdiContext.releaseVDIContext();
                     vdiContext = null;
                     log.debug("Smartcard is REQUIRED, Credential based login is not allowed for the admin {}. ", new Object[] { submittedName });

                     // Thrown inside the try, so the catch below counts this rejection and sends a
                     // failure event like any other failed directory login.
                     throw new ADAMConnectionFailedException(2014, "ERROR_AUTH_SMARTCARD_REQUIRED");
                  } else {
                     log.debug("Admin {} logged in using API_SMART_CARD_BYPASS privilege.", new Object[] { submittedName });
                  }
               }
            } catch (ADAMConnectionFailedException e) {
               // The fail count is incremented only when the delay helper returns true.
               if (Utility.handleDelayDueToAuthFailure(e, authFailCount, startTime)) {
                  incrementFailures(restSession);
               }
               AuthenticatorUtil.sendLoginEvent(vdiContext, submittedName, getGatewayPath(request));
               throw e;
            }
         }
      }
      if (submittedName != null) {
         AuthenticatorUtil.sendLoginEvent(vdiContext, submittedName, getGatewayPath(request));
      }
      AuthenticatorUtil.addUserOrGroupIdInResponseHeader(vdiContext, response);

      // remove auth fail count from session in case of success
      if (vdiContext != null && session.getAttribute(AUTH_FAIL_COUNT) != null) {
         session.removeAttribute(AUTH_FAIL_COUNT);
      }

      return vdiContext;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public void postAuthentication(final HttpSession session, final SessionRestImpl restSession) {
      // no need to store in session
   }

   private List<String> getGatewayPath(final HttpServletRequest request) {
      ServletRequestHandler.handleGatewayHeaders(request, false);
      return (List<String>) request.getAttribute("euc.gateway.path");
   }

   private void incrementFailures(final SessionRestImpl restSession) {
      // With no REST session, nothing is recorded. The first failure creates a context with count
      // 1, and later failures increment it.
      if (restSession != null) {
         AuthFailCountContext authFailContext = (AuthFailCountContext) restSession.getSessionObject(AUTH_FAIL_COUNT);
         if (authFailContext == null) {
            restSession.putSessionObject(AUTH_FAIL_COUNT, new AuthFailCountContext(1));
         } else {
            authFailContext.incrementFailCount();
         }
      }
   }

}
