/*
 * Adds signed redirect tokens to a desktop launch-info map so the protocol connection can be
 * routed through a gateway. applyProtocolRedirection reads the target protocol, server and port
 * from the map, builds a claim map and passes it to generateRedirectToken. generateRedirectToken
 * gets the signing key pair from the key pair service registered as "protoRedirKpSvc", builds a
 * JWT with issue, not-before and expiry times, signs it with KeyVaultJWSSigner and serializes it.
 * The tokens and the redirect URL are written back into the caller's map, which is changed in
 * place and also returned.
 */
package com.solbevo.vdi.broker;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sharedkeypairman.KeyPairInfo;
import com.solbevo.vdi.sharedkeypairman.KeyPairService;
import com.solbevo.vdi.sharedkeypairman.KeyPairServiceFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

public class ProtocolRedirectionUtils {
   private static final Logger logger = Logger.getLogger(ProtocolRedirectionUtils.class);

   /**
    * A null or empty launchInfo is returned untouched. For a normal launch, a
    * "newConnectionNeeded" value of false skips redirection, while shadow sessions ignore that
    * flag. If present, the flag must be a Boolean, because it is cast and unboxed.
    */
   public static Map applyProtocolRedirection(DesktopsHandler handler, String userSid, Map launchInfo, boolean shadowSession) throws Exception {
      if (launchInfo != null && !launchInfo.isEmpty()) {
         if (!shadowSession) {
            boolean newConnectionNeeded = true;
            if (launchInfo.containsKey("newConnectionNeeded")) {
               newConnectionNeeded = (Boolean)launchInfo.get("newConnectionNeeded");
            }

            if (!newConnectionNeeded) {
               logger.trace("Redirection not needed because newConnectionNeeded is false");
               return launchInfo;
            }
         }

         boolean redirectEnabled;
         // When the handler reports no protocol redirect, the map comes back without any token
         // keys.
         if (redirectEnabled = handler.hasProtocolRedirect()) {
            boolean tunnelRedirect = handler.hasProtocolRedirectUrl();
            String protocolRedirectUrl = handler.getProtocolRedirectUrl();
            String localClusterName = handler.getLocalClusterName();
            String brokerUrl = handler.getBrokerUrl();
            String localBrokerName = handler.getLocalBrokerName();
            // The TTL is in minutes and applies to both tokens; generateRedirectToken rejects zero
            // or a negative value before any signing.
            int ttl = handler.getProtocolRedirectTtl();
            Map additionalListeners = null;
            int port;
            String protocol;
            String server;
            // Shadow sessions take their target from the shadowSession* keys and never carry
            // additional listeners. The port is read through Number, so an Integer or a Long value
            // both work.
            if (shadowSession) {
               protocol = (String)launchInfo.get("shadowSessionProtocol");
               port = ((Number)launchInfo.get("shadowSessionPort")).intValue();
               server = (String)launchInfo.get("shadowSessionAddress");
            } else {
               protocol = (String)launchInfo.get("serverProtocol");
               port = ((Number)launchInfo.get("localPort")).intValue();
               server = (String)launchInfo.get("localServer");
               additionalListeners = (Map)launchInfo.get("additionalListeners");
            }

            logger.debug("Redirecting {} connection to {}:{} via gateway {} for broker {}", new Object[]{protocol, server, port, protocolRedirectUrl, brokerUrl});
            HashMap claims = new HashMap();
            // Protocol tokens carry version "3", while the tunnel token below carries "1".
            claims.put("hznTokenVers", "3");
            claims.put("hznBrokerUrl", brokerUrl);
            claims.put("hznLocalBrokerName", localBrokerName);
            claims.put("hznProtocol", protocol);
            claims.put("hznProtocolServer", server);
            claims.put("hznProtocolPort", port);
            claims.put("hznUserSid", userSid);
            String protocolToken;
            // The protocol token claim is added only when the value is non-blank, so a missing or
            // blank token leaves the claim out instead of sending it empty.
            if (shadowSession) {
               if (StringUtils.isNotBlank(protocolToken = (String)launchInfo.get("shadowSessionToken"))) {
                  claims.put("hznProtocolToken", protocolToken);
               }
            } else if (StringUtils.isNotBlank(protocolToken = (String)launchInfo.get("protocolToken"))) {
               claims.put("hznProtocolToken", protocolToken);
            }

            // Only String-to-String listener entries are copied, each as "hznLn-" plus its name.
            // For example, an entry "a" -> "b" becomes the claim "hznLn-a" = "b". Other entries
            // are skipped silently.
            if (additionalListeners != null) {
               additionalListeners.forEach((name, value) -> {
                  if (name instanceof String && value instanceof String) {
                     claims.put("hznLn-" + name, value);
                  }

               });
            }

            // The subject names the token's purpose, and the issuer is the local cluster name.
            String redirectToken = generateRedirectToken("protocolRedirection", localClusterName, claims, ttl);
            launchInfo.put("protocolRedirectUrl", protocolRedirectUrl);
            launchInfo.put("protocolRedirectToken", redirectToken);
            // The tunnel token is issued only when the handler has a redirect URL. It carries the
            // protocol "TUNNEL" and no broker URL, server or port, and it shares the same TTL.
            if (tunnelRedirect) {
               HashMap tunnelClaims = new HashMap();
               tunnelClaims.put("hznTokenVers", "1");
               tunnelClaims.put("hznLocalBrokerName", localBrokerName);
               tunnelClaims.put("hznProtocol", "TUNNEL");
               tunnelClaims.put("hznUserSid", userSid);
               String tunnelToken = generateRedirectToken("tunnelRedirection", localClusterName, tunnelClaims, ttl);
               launchInfo.put("tunnelRedirectToken", tunnelToken);
            }
         }

         return launchInfo;
      } else {
         return launchInfo;
      }
   }

   /**
    * Both key pair lookups throw a checked Exception instead of returning null, when the service
    * is not registered or when it has no key pair of the requested kind.
    */
   public static KeyPairInfo getActiveKeyPairInfo() throws Exception {
      KeyPairService keyPairService;
      if ((keyPairService = KeyPairServiceFactory.getKeyPairService("protoRedirKpSvc")) == null) {
         throw new Exception("protoRedirKpSvc: Service not registered");
      } else {
         KeyPairInfo keyPairInfo;
         if ((keyPairInfo = keyPairService.getActiveKeyPairInfo()) == null) {
            throw new Exception(keyPairService.getServiceName() + ": Active keypair not available");
         } else {
            return keyPairInfo;
         }
      }
   }

   public static KeyPairInfo getSigningKeyPairInfo() throws Exception {
      KeyPairService keyPairService;
      if ((keyPairService = KeyPairServiceFactory.getKeyPairService("protoRedirKpSvc")) == null) {
         throw new Exception("protoRedirKpSvc: Service not registered");
      } else {
         KeyPairInfo keyPairInfo;
         if ((keyPairInfo = keyPairService.getSigningKeyPairInfo()) == null) {
            throw new Exception(keyPairService.getServiceName() + ": Signing keypair not available");
         } else {
            return keyPairInfo;
         }
      }
   }

   /**
    * The token is valid from issue time T until T plus ttlMinutes. For example, a TTL of 5 sets
    * the not-before time to T and the expiry to T + 5 minutes. A failure to get the signing key is
    * thrown before the try block, so it reaches the caller unwrapped.
    */
   private static String generateRedirectToken(String subject, String issuer, Map claims, int ttlMinutes) throws Exception {
      if (ttlMinutes <= 0) {
         throw new IllegalArgumentException("Invalid TTL.");
      } else {
         KeyPairInfo signingKeyPairInfo = getSigningKeyPairInfo();

         try {
            Calendar calendar;
            Date issueTime = (calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))).getTime();
            calendar.add(Calendar.MINUTE, ttlMinutes);
            Date expirationTime = calendar.getTime();
            JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
            // A random UUID as the JWT ID gives every token a distinct ID, even when two tokens
            // have identical claims.
            builder.subject(subject).issuer(issuer).issueTime(issueTime).jwtID(UUID.randomUUID().toString()).notBeforeTime(issueTime).expirationTime(expirationTime);
            claims.forEach((BiConsumer<String, Object>) (name, value) -> {
               builder.claim(name, value);
            });
            // The signing key pair's id is added after the caller's claims, which ties the token
            // to the key that signed it.
            builder.claim("hznKid", signingKeyPairInfo.getId());
            JWTClaimsSet claimsSet = builder.build();
            KeyVaultJWSSigner signer = new KeyVaultJWSSigner(signingKeyPairInfo);
            // The header holds only the signer's algorithm; the key id travels as a claim, not in
            // the header.
            SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(signer.getAlgorithm()).build(), claimsSet);
            jwt.sign(signer);
            String token = jwt.serialize();
            return token;
         } catch (Exception e) {
            String message;
            logger.error(message = "Failed to generate redirect token: " + e.getMessage());
            if (logger.isDebugEnabled()) {
               logger.debug(message, e);
            }

            throw new Exception(message, e);
         }
      }
   }
}
