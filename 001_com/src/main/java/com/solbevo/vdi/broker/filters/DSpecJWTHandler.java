/*
 * Authenticates a user from a signed token whose claims carry a nested "context" map holding a
 * userPrincipalName. buildClaims parses the JWS payload, inflating it first when the header marks
 * it as DEF-compressed. It then tries each value in audiences as the expected issuer and returns
 * the context map of the first one that verifies. authenticate turns the validated claims into a
 * PAEContext, either creating one on first login or checking that a context already in the session
 * belongs to the same user, then marks it as a token-based cloud session.
 */
package com.solbevo.vdi.broker.filters;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.solbevo.vdi.certssoutil.CertSsoDefs.CertSsoAuthSource;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.jwt.JwtAuthUtil;
import com.solbevo.vdi.common.jwt.JwtLdapConfig;
import com.solbevo.vdi.commonutils.Truncate;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.sso.service.impl.CommonJwtConfig;
import com.solbevo.vdi.sso.service.impl.PrivateClaimValidationException;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.CalveroAuthFilter;

/**
 * This is implementation of {@link JWTHandler} to authenticate and provision a user from DS.
 */
@SuppressWarnings({ "all" })
public class DSpecJWTHandler extends JWTAuthBaseHandler {

   private static final Logger log                = Logger.getLogger(DSpecJWTHandler.class);

   /**
    * Claims that must be present in the DS token.
    */
   private static final Set requiredClaimNames = new HashSet<>(Arrays.asList("iat", "sub", "exp"));

   /**
    * Initialize {@link DSpecJWTHandler}
    * 
    * @param keyId
    * @param filter
    */
   public DSpecJWTHandler(String keyId,
                          CommonJwtConfig filter) {
      super(keyId, null);
   }

   @SneakyThrows
   @Override
   protected final Map buildClaims(final JWSObject jwsObject,
                                   Set       audiences) throws ParseException {

      Object valObj;
      final JWTClaimsSet jwtClaimsSet;

      // Only the exact string DEF in the header's "zip" entry selects decompression; any other
      // value, or none, parses the payload as plain text.
      if ((valObj = jwsObject.getHeader().toJSONObject().get("zip")) != null && "DEF".equals(valObj)) {
         final byte[] decompressed = JwtAuthUtil.doDecompress(jwsObject.getPayload().toBytes());
         jwtClaimsSet = JWTClaimsSet.parse(new String(decompressed, StandardCharsets.UTF_8));
      } else {
         jwtClaimsSet = JWTClaimsSet.parse(jwsObject.getPayload().toString());
      }

      DefaultJWTClaimsVerifier<?> claimsVerifier;
      // The same parsed claim set is verified once for each value in audiences, used as the exact
      // issuer to match. The loop stops at the first value that passes verification and holds a
      // string UPN.
      for (final String iss : (Set<String>) audiences) {
         try {
            final JWTClaimsSet jwtClaims = new JWTClaimsSet.Builder().issuer(iss).build();
            // The verifier rejects the set when iss differs from this value, when any of iat, sub
            // or exp is missing, or when the expiry has passed; each failure surfaces as an
            // exception caught below.
            claimsVerifier = new DefaultJWTClaimsVerifier<SecurityContext>(jwtClaims, requiredClaimNames);
            claimsVerifier.verify(jwtClaimsSet, null);

            // If claims validation passed then look for the user.
            final Map  claims = jwtClaimsSet.getClaims();
            log.trace("All claims = {}", jwtClaimsSet);
            // They'll be a UPN, that we should provision
            final Object contextObj;
            if (!((contextObj = claims.get("context")) instanceof Map)) {
               log.warn("Unexpected object while parsing UPN at \"context\" for issuer = {}", iss);
               // The config is wrong, but it might be set up correctly for another issuer,
               // try that.
               continue;
            }
            final Map    context = (Map) contextObj;
            final Object upnObj;
            if (!((upnObj = context.get("userPrincipalName")) instanceof String)) {
               log.warn("Unexpected object while parsing UPN at \"userPrincipalName\" for issuer = {}", iss);
               // The config is wrong, but it might be set up correctly for another issuer,
               // try that.
               continue;
            }
            // Only the nested context map is returned, not the full claim set, so callers find
            // userPrincipalName and the other context entries at the top level.
            return context;
         } catch (Exception e) {
            log.warn("JWTAuth:Claims verification failed for issuer = {}, msg = {}", iss, e.getMessage());
            log.debug("JWTAuth:Claims verification failed for issuer = " + iss, e);
         }
      }
      // Reached when audiences is empty, or when no issuer both verified the claims and found a
      // string UPN under context.
      throw new PrivateClaimValidationException("JWTAuth:Claims verification failed");
   }

   public String generateToken(final Map claims,
                               int       timeoutMinutes) {
      return null;
   }

   @Override
   public String generateToken(final Map claims,
                               final Map keys,
                               int       timeoutMinutes) {
      return null;
   }

   public List getAllPublicKeys() {
      return null;
   }

   public List getAllCertificates() {
      return null;
   }

   public Map validateAndProcessPrivateClaims(final Claims claims,
                                              final Map    privateClaims) {
      return null;
   }

   @Override
   @SneakyThrows
   public final PAEContext authenticate(final String             idToken,
                                        final CalveroAuthFilter  filter,
                                        final HttpSession        session,
                                        final HttpServletRequest request) {
      // A value of another type under any of these three keys fails the cast.
      final Map    claims      = parseAndValidateToken(idToken);
      final String upn         = (String) claims.get("userPrincipalName");
      final String dspecId     = (String) claims.get("id");
      final String csSessionId = (String) claims.get("sessionId");

      PAEContext paeContext = null;

      log.debug("JWTAuth:UPN = " + upn);
      // When AdminUtils does not accept the value as a UPN, all setup is skipped and the method
      // returns null.
      if (AdminUtils.isAUpn(upn)) {
         paeContext = PAEContext.fromSession(session);
         if (paeContext == null) {
            // First login attempt.
            paeContext = filter.createContext(LocalizedMessageSource.getInstance(), Set.of(upn));
            paeContext.setDelegatedAuthentication(true);

            paeContext.updateFromRequest(request);
            FilterUtils.updateFsp(paeContext);
         } else {
            // Equality with this one-element set holds only when the stored UPNs are exactly this
            // UPN; for example, stored {a@x, b@x} against a@x fails.
            final Set upns = new HashSet(1);
            upns.add(upn);
            if (null != paeContext.getUpns()) {
               if (!upns.equals(paeContext.getUpns())) {
                  String errMsg = String.format("UPNs don't match for re-authentication, existing: %s, attempted: %s",
                                                Truncate.truncateUserNames(paeContext.getUpns()), Truncate.truncateUserNames(upns));
                  // @SneakyThrows lets this checked exception escape without a throws clause,
                  // carrying the message key used to display the error.
                  throw new FatalAuthException(errMsg, "filters.auth.jwt.required");
               }
            } else {
               // No UPNs recorded in the existing context - ensure the DN matches:
               final PAEContext tempContext = filter.createContext(LocalizedMessageSource.getInstance(), Set.of(upn));
               // With no UPNs recorded, a throwaway context is built for the token's UPN only so
               // its DN can be compared with the session's.
               if (!Util.compareDn(tempContext.getUserDN(), paeContext.getUserDN())) {
                  final String errMsg = String.format("User DNs don't match for re-authentication, existing: %s attempted: %s", Truncate.truncateUserNames(paeContext.getUpns()), Truncate.truncateUserNames(upns));
                  throw new FatalAuthException(errMsg, "filters.auth.jwt.required");
               }
            }
         }

         // A token login carries no password, so any stored encrypted password is cleared and
         // marked unavailable.
         paeContext.setPasswordAvailable(false);
         paeContext.setEncPassword(null);

         paeContext.setCertSsoAuthenticatorSource(CertSsoAuthSource.JwtOn);
         paeContext.setCloudSession(true);
         paeContext.setDspecId(dspecId);
         paeContext.setCloudSessionId(csSessionId);

         if (paeContext.isLocked()) {
            paeContext.unlock();
         }
      }
      return paeContext;
   }

   // The handler takes part only while JwtLdapConfig reports JWT authentication as operable.
   @Override
   public final boolean shouldProcess() {
      return JwtLdapConfig.getInstance().isJwtAuthOperable();
   }
}
