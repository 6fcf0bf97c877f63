/*
 * Authenticates a federated user from a token issued by another cluster, and creates such tokens
 * for every configured external deployment. createExternalTokens builds one claim set and one
 * session key, then wraps that key with each external server's public key and signs one token per
 * server URL. On the receiving side, buildClaims verifies the parsed claims against each value in
 * audiences as issuer and requires a string hzUsr. authenticate then validates those claims,
 * unwraps the key only when an encrypted password or PIN is present, and passes everything to
 * JWTUtil.authenticateFromClaims.
 */
package com.solbevo.vdi.broker.filters;

import lombok.SneakyThrows;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.solbevo.vdi.adamwrapper.objects.ExternalServer;
import com.solbevo.vdi.broker.ExternalServerHandler;
import com.solbevo.vdi.common.jwt.JwtLdapConfig;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.sso.service.impl.CommonJwtConfig;
import com.solbevo.vdi.sso.service.impl.KeyPairNativeStorageException;
import com.solbevo.vdi.sso.service.impl.PrivateClaimValidationException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.impl.DefaultClaims;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.security.Key;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.CalveroAuthFilter;

/**
 * An implementation of {@link JWTHandler} to authenticate a federated user to
 * multiple external Connection Servers.
 */
public class ExternalCSJWTAuthHandler extends JWTAuthBaseHandler {

   private static final Logger            log                   = Logger.getLogger(ExternalCSJWTAuthHandler.class);

   private static final Set<String>       requiredClaimNames    = new HashSet<String>(Arrays.asList("iss", "sub", "exp"));

   private static final ExternalServerHandler externalServerHandler = ExternalServerHandler.getInstance();

   /**
    * Initialize {@link ExternalCSJWTAuthHandler}
    *
    * @param keyId identifier used to identify cs key
    * @param filter common filter configuration
    */
   public ExternalCSJWTAuthHandler(final String keyId,
                                   final CommonJwtConfig filter) {
      super(keyId, filter);
   }

   /**
    * Create external JWT tokens to authenticate session on external
    * Connections Servers.
    *
    * @param context {@link PAEContext}
    * @param request {@link HttpServletRequest}
    * @param session {@link HttpSession}
    * @return {@link Map} of tokens keyed by Connection Server URLs
    */
   final public Map createExternalTokens(PAEContext context,
                                         HttpServletRequest request,
                                         HttpSession session) {

      Map tokenResult = new HashMap<>();
      String clusterGuid = DesktopTracker.getInstance().getClusterGuid();

      Map claims = JWTUtil.createClaims(context, request, session, false);
      claims.put("subject",             "ConnectionServerAuthToken");
      claims.put("aud",            "ConnectionServer");
      // The issuer is this cluster's GUID, the value a receiving buildClaims matches iss against.
      claims.put("iss",               clusterGuid);


      try {
         // A certificate-authenticated context contributes no password, only its smart-card PIN,
         // to the single session key shared by every server's token.
         Key key = JWTUtil.generateSessionKey(context.getCertAuthenticated() ? null : context.getEncPassword(),
                                                                                context.getEncSmartCardPIN(), claims);
         List<ExternalServer> externalServers = externalServerHandler.getExternalDeployments();
         for (ExternalServer externalServer : externalServers) {
            // Each server gets its own copy, so the wrapped key added next does not carry over
            // into the following server's token.
            Map claimsCopy = new HashMap<>(claims);

            JWTUtil.putWrappedKey(claimsCopy, key, externalServer.getEncryptionPublicKey(), "wrpk");

            // The token is signed with a null key map and a timeout of 5. It is stored under the
            // server URL, so two servers with the same URL keep only the later token.
            String issuerToken = this.generateToken(claimsCopy, null, 5);
            tokenResult.put(externalServer.getUrl(), issuerToken);
         }
      } catch (KeyPairNativeStorageException | SecurityManagerException  ex) {
         // could not create JWTToken. Return null result.
         log.debug("Error generating JWT token", ex);
         // A key or security failure discards any tokens already built and returns null rather
         // than a partial map; an empty deployment list yields an empty map instead.
         return null;
      }

      return tokenResult;
   }

   @Override
   public final PAEContext authenticate(String idToken,
                                        CalveroAuthFilter filter,
                                        HttpSession session,
                                        HttpServletRequest request) {
      // The validated claims are copied into a jjwt Claims object so JWTUtil can check them
      // against the request's binding data.
      Claims originalClaims = new DefaultClaims();
      originalClaims.putAll(parseAndValidateToken(idToken));
      JWTUtil.validateClaims(originalClaims, LocalizedMessageSource.getBindingData(request));

      String encryptedPass = (String) originalClaims.getOrDefault("EncryptedPass", null);
      String encryptedPin  = (String) originalClaims.getOrDefault("EncryptedPIN", null);

      // One decrypted value serves both credentials. For example, with EncryptedPass set and
      // EncryptedPIN absent, hashKey goes in as the password and null as the PIN. With neither
      // present, no decryption is attempted.
      final String hashKey = (encryptedPass == null && encryptedPin == null) ? null
            : JWTUtil.decryptCredential(originalClaims, "wrpk");

      return JWTUtil.authenticateFromClaims(originalClaims, filter, session, request,
                                            encryptedPass == null ? null : hashKey,
                                            encryptedPin  == null ? null : hashKey);
   }

   /**
    * Active only while JwtLdapConfig reports JWT authentication as operable.
    */
   @Override
   public final boolean shouldProcess() {
      return JwtLdapConfig.getInstance().isJwtAuthOperable();
   }

   @SneakyThrows
   @Override
   protected final Map buildClaims(final JWSObject jwsObject,
                                   Set       audiences) throws ParseException {

      // No decompression is attempted here; the payload is parsed directly as JSON text.
      final JWTClaimsSet jwtClaimsSet = JWTClaimsSet.parse(jwsObject.getPayload().toString());

      DefaultJWTClaimsVerifier<?> claimsVerifier;
      // Each value in audiences is tried as the exact issuer; iss, sub and exp must be present,
      // and exp must not have passed.
      for (final String iss : (Set<String>) audiences) {
         try {
            final JWTClaimsSet jwtClaims = new JWTClaimsSet.Builder().issuer(iss).build();
            claimsVerifier = new DefaultJWTClaimsVerifier<SecurityContext>(jwtClaims, requiredClaimNames);
            claimsVerifier.verify(jwtClaimsSet, null);

            // If claims validation passed then look for the user claim.
            final Map claims = jwtClaimsSet.getClaims();
            log.trace("All claims = {}", jwtClaimsSet);
            final Object hzUserClaim = claims.get("hzUsr");
            // Claims without a string hzUsr are skipped for this issuer rather than rejected at
            // once.
            if (!(hzUserClaim instanceof String)) {
               continue;
            }

            // Unlike DSpecJWTHandler, the full claim set is returned, not a nested map.
            return claims;
         } catch (Exception e) {
            log.debug("JWTAuth:Claims verification failed for issuer = {}, msg = {}", iss, e.getMessage());
         }
      }

      // Thrown when audiences is empty, or when no issuer both verified the claims and carried a
      // string hzUsr.
      throw new PrivateClaimValidationException("JWTAuth:Claims verification failed");
   }
}
