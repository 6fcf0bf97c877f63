/*
 * Issues and checks signed JWTs that carry a user's login from one site of a linked-mode topology
 * to another. On the sending side, getSiteRedirectionData finds the user's home site and builds
 * claims through JWTUtil. It can encrypt the credentials for each pod of that site, then signs the
 * token in generateToken with the private key of the shared signing certificate, taken from the
 * native key vault. On the receiving side, authenticate calls parseAndValidateToken, which picks
 * the issuer pod's public keys and tries each one in turn. It then calls
 * validateAndProcessPrivateClaims, which checks the target site and endpoint and returns the
 * ciphertexts that are passed to JWTUtil.createContext. The subject and audience set in
 * generateToken must match the ones required when parsing.
 */
package com.solbevo.vdi.broker.filters;

import lombok.SneakyThrows;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.broker.LinkedModeServerUtils;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.Base64URL;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.data.PodEndpoint;
import com.solbevo.vdi.linkedmode.data.Site;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.solbevo.vdi.sharedcredman.SharedCredManager;
import com.solbevo.vdi.sso.service.impl.CommonJwtParser;
import com.solbevo.vdi.sso.service.impl.KeyPairNativeStorageException;
import com.solbevo.vdi.sso.service.impl.PrivateClaimValidationException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.CalveroAuthFilter;

/**
 * Handles the JWT tokens used for site redirection.
 */
public class SiteRedirectionJWTHandler implements JWTBrokerHandler {

    private static final Logger logger = Logger.getLogger(SiteRedirectionJWTHandler.class);
    /**
     * The same algorithm signs and verifies, and its family name selects the KeyFactory that
     * decodes pod public keys, so changing it changes what key type the stored pod keys must have.
     */
    private static final SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.PS256;

    // Shared key vault instance
    protected static KeyVault getKeyVaultInstance() {
        // Returns the one static NativeKeyVault shared by every handler instance; it is protected
        // so a subclass can supply another vault.
        return nativeOrchestratorKeyVault;
    }

    private static final NativeKeyVault nativeOrchestratorKeyVault = new NativeKeyVault();

    /**
     * Used on the sending side for the current pod id and the home-site lookup; the receiving
     * paths create fresh TopologyManager instances instead.
     */
    private TopologyManager topologyManager = new TopologyManager();

    /**
     * Not supported for site redirection.
     *
     * @param values     to build the JWT Token
     * @param timeout    timeout for jwt token
     * @return null
     */
    public String generateToken(final Map values, final int timeout) {
        // This overload always returns null; only the three-argument form produces a token.
        return null;
    }

    /**
     * Generates JWT token for site redirection.
     *
     * @param paramsMap values to build the JWT Token
     * @param headers   headers for the JWT Token
     * @param timeout   timeout for jwt token
     * @return JWT Token
     */
    @Override
    public String generateToken(final Map paramsMap, final Map headers, final int timeout) throws KeyPairNativeStorageException {
        // A non-positive timeout falls back to 60 seconds, e.g. timeout 0 gives a token valid from
        // now until now plus 60 seconds.
        int expiryTime = timeout <= 0 ? 60 : timeout;
        KeyPair signingKeyPair = null;
        try {
            signingKeyPair = getSigningKeyPair();
        } catch (KeyVaultException | NoSuchAlgorithmException| UnrecoverableKeyException e)  {
            // Key errors are logged, not thrown: signingKeyPair stays null, the claims are still
            // built, and the method returns null below.
            logger.error("Could not get signing key");
        }

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final Date now = cal.getTime();
        cal.add(Calendar.SECOND, expiryTime);
        final Date expiry = cal.getTime();

        JwtBuilder newTokenBuilder = Jwts.builder();
        // Every map entry becomes a claim, and keys must be Strings for this cast. The standard
        // claims set below replace any same-named entries from paramsMap.
        paramsMap.forEach((BiConsumer<String, Object>) newTokenBuilder::claim);

        // The issuer is this pod's id; the receiver uses it to find which public keys can verify
        // the signature.
        String podId = topologyManager.getCurrentPod().getId();

        if (signingKeyPair != null) {
            // Not-before equals issued-at. The subject and audience here must match the
            // requireSubject and requireAudience calls in parseAndValidateToken, or receivers
            // reject the token.
            return newTokenBuilder.setSubject("siteRedirection")
                      .setIssuer(podId)
                      .setIssuedAt(now)
                      .setAudience("horizonCPA")
                      .setNotBefore(now)
                      .setExpiration(expiry)
                      .signWith(signatureAlgorithm, signingKeyPair.getPrivate()).compact();
        }
        return null;

    }

    private static KeyPair getSigningKeyPair()
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // A null certificate means no key pair, which makes generateToken return null.
        X509Certificate cert = SharedCredManager.getSigningCertificate();

        if (cert != null) {
            // The private key comes from the vault by certificate, and the public half is taken
            // from the certificate itself.
            PrivateKey privateKey = getKeyVaultInstance().getCertificateKey(cert, "Solbevo Horizon Certificates", true);
            return new KeyPair(cert.getPublicKey(), privateKey);
        }
        return null;
    }

    /**
     * Parse the claims bundle available in JWT token.
     *
     * @param jwtString jwt string
     * @return parsed claims
     */
    @Override
    public Map parseAndValidateToken(final String jwtString) {
        // Every site-redirection JWT is rejected when linked mode is disabled.
        if (!com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil.CommonConfigUtil.isLinkedModeEnabled()){
            throw new IllegalArgumentException("JWT for Site Redirection is not expected in case of CPA is not enabled");
        }
        //Validate the issuer for the JWT
        String issuer = extractIssuer(jwtString);
        // The issuer is read before any signature check and only chooses which pod's keys to try;
        // trust comes from the verification below.
        if (issuer == null) {
            throw new MalformedJwtException("No Issuer available in jwt.");
        }
        TopologyManager tm = new TopologyManager();
        // A token whose issuer is not a known pod is rejected as malformed.
        Pod redirectedPod = tm.getPod(issuer);
        if (redirectedPod == null) {
            throw new MalformedJwtException("Issuer is not known");
        }
        Set<String> encodedPublicKeys = redirectedPod.getEncPublicKeys();
        if (encodedPublicKeys == null || encodedPublicKeys.isEmpty()) {
            logger.error("No public key available for pod {} ", issuer);
            throw new SignatureException("Unable to validate the Signature");
        }
        // Tries each of the pod's keys and returns on the first that verifies. For example, with
        // an old and a new key after rotation, the old key fails with SignatureException, is
        // logged at debug, and the next key succeeds.
        for (String encodedPublicKey : encodedPublicKeys) {
            try {
                PublicKey publicKey = KeyFactory.getInstance(signatureAlgorithm.getFamilyName())
                        .generatePublic(new X509EncodedKeySpec(Base64.decodeFromString(encodedPublicKey)));
                CommonJwtParser parser = new CommonJwtParser();
                Jws<Claims> claimsJws =
                        parser.setAlgorithm(signatureAlgorithm).requireAudience("horizonCPA")
                              .requireSubject("siteRedirection")
                              .setSigningKey(publicKey)
                              .parseClaimsJws(jwtString);
                return claimsJws.getBody();
            } catch (InvalidKeySpecException| NoSuchAlgorithmException e) {
                // A key that cannot be decoded is skipped, not treated as fatal.
                logger.debug("Unable to generate public key from base64: " + e);
            } catch (SignatureException e) {
                logger.debug("Failed to parse token with encoded public key : {}", encodedPublicKey);
            } catch (ExpiredJwtException e) {
                // Expiry is rethrown at once instead of trying the next key. Claim mismatches such
                // as a wrong audience are not caught here either and propagate to the caller.
                logger.error("JWT Token expired");
                throw e;
            }
        }
        //In case of no matching public keys, throw error
        throw new IllegalArgumentException("Invalid JWT Token. Unable to retrieve the claims");
    }

    /**
     * Retrieve all public keys available for the site.
     *
     * @return public keys
     */
    @Override
    public List getAllPublicKeys() {
        return null;
    }

    /**
     * Retrieve all certificates available for the site.
     *
     * @return certificates
     */
    @Override
    public List getAllCertificates() {
        return null;
    }

    /**
     * Validates the target site and the pod endpoint of the claims and processes the encrypted credentials.
     *
     * @param incomingClaims incoming request params
     * @param requestParams  request params
     * @return map of the processed ciphertexts
     */
    @SneakyThrows
    public Map validateAndProcessPrivateClaims(Claims incomingClaims, Map requestParams) {
        // With @SneakyThrows, checked exceptions raised in this body escape without a throws
        // clause.
        Map ciphertextMap = new HashMap<>();
        String siteId = (String) incomingClaims.get("hzTgt");
        String redirectedPodId = (String) incomingClaims.get("iss");
        String redirectedEndpointId = (String) incomingClaims.get("hzEpt");
        TopologyManager tm = new TopologyManager();
        // When reached through authenticate, parseAndValidateToken has already confirmed that this
        // issuer pod exists.
        Pod redirectedPod = tm.getPod(redirectedPodId);

        //Validate the Endpoint, siteId and pod Id and process the tokens and return it.
        String targetSite;
        try {
            targetSite = tm.getCurrentSite().getId();
        } catch (LdapAccessException e) {
            // An LDAP failure while reading the current site is reported as a claim validation
            // failure.
            throw new PrivateClaimValidationException("Unable to validate Private claim");
        }

        // hzTgt must equal this site's id, so a token addressed to another site is refused.
        if (siteId == null) {
            throw new PrivateClaimValidationException("hzTgt is not available");
        } else if (!siteId.equals(targetSite)) {
            throw new PrivateClaimValidationException("hzTgt in JWT is incorrect");
        }
        //Validate Endpoint is belong to pod which is mentioned already.
        boolean isEndpointBelongToPod = false;
        // hzEpt must name one of the issuer pod's own endpoints.
        for (PodEndpoint endpoint : (List<PodEndpoint>) (List) redirectedPod.getEndpoints()) {
            if (endpoint.getId().equals(redirectedEndpointId)) {
                isEndpointBelongToPod = true;
                break;
            }
        }
        if (!isEndpointBelongToPod) {
            throw new PrivateClaimValidationException("Pod Endpoint is not belongs to the pod which is in JWT");
        }

        //Set the location Id
        com.solbevo.vdi.broker.filters.JWTUtil.setLocationId(incomingClaims, (String) requestParams.get("LocationID"));

        //Process the PAE Passwords
        String passWordCiphertext = null;
        String smartCardPINCiphertext = null;
        String ciphertext = null;
        if (incomingClaims.containsKey("EncryptedPass")) {
            passWordCiphertext = (String) incomingClaims.get("EncryptedPass");
        }
        if (incomingClaims.containsKey("EncryptedPIN")) {
            smartCardPINCiphertext = (String) incomingClaims.get("EncryptedPIN");
        }

        // One ciphertext for the current pod is fetched once and stored under each credential key
        // present. For example, claims with only EncryptedPIN yield {PinCipherText: ciphertext},
        // and claims with neither yield an empty map.
        if (passWordCiphertext != null || smartCardPINCiphertext != null) {
            ciphertext = JWTUtil.getCiphertextForPod(incomingClaims, tm.getCurrentPod().getId());
        }

        if (passWordCiphertext != null) {
            ciphertextMap.put("PasswordCipherText", ciphertext);
        }
        if (smartCardPINCiphertext != null) {
            ciphertextMap.put("PinCipherText", ciphertext);
        }

        return ciphertextMap;
    }

    /**
     * Based on the site of the user, builds the home site redirection url and token.
     *
     * @param context user context
     * @param session http session
     * @param request http request
     * @return map with the redirection url and token
     */
    public final Map getSiteRedirectionData(PAEContext context, HttpSession session, HttpServletRequest request) {
        Set<String> sidsToResolve = context.getUsersSIDs();
        // The user's own SID is looked up together with the SIDs from getUsersSIDs to find the
        // home site.
        sidsToResolve.add(context.getUserSID());

        Site site = null;
        try {
            site = topologyManager.getSiteForRedirection(sidsToResolve.stream().toList());
        } catch (LdapAccessException e) {
            // A lookup failure is only logged, and the method returns an empty map.
            logger.warn("Cannot fetch site details");
        }
        Map params = new HashMap<>();
        if (site != null) {
            // The redirect URL is returned even when no token can be produced.
            params.put("homesiteRedirectUrl", site.getSiteURL());

            try {
                List<Pod> pods = topologyManager.getPodsForSite(site.getId());
                if (!pods.isEmpty()) {
                    // noKeys is true when any pod of the target site lacks a current public key.
                    boolean noKeys = pods.stream().anyMatch(pod -> pod.getCurrentEncPubKey() == null);
                    boolean sendTokenWithoutKeys = LinkedModeServerUtils.getInstance().isSiteRedirectionEnabledWithoutSSO();

                    // Without keys, a token is sent only if the admin setting allows redirection
                    // without SSO. In that case pubKey below is null, so no credentials are
                    // encrypted and no per-pod entries are added.
                    if (noKeys && !sendTokenWithoutKeys){
                        logger.debug("Since one of the pods in the target site didn't have public key and admin didn't choose to redirect, redirection token is not generated.");
                    } else {
                        String homeSiteId = site.getId();
                        Map claims = JWTUtil.buildClaims(context, request, session, true);
                        claims.put("hzTgt", homeSiteId);

                        // Certificate-authenticated users contribute no password, only the smart
                        // card PIN.
                        Key pubKey = noKeys ?  null : JWTUtil.encryptCredentials(
                                context.getCertAuthenticated() ? null : context.getEncPassword(), context.getEncSmartCardPIN(), claims);

                        if (pubKey != null) {
                            // For each pod, an entry built from pubKey and that pod's current
                            // public key is added under the pod id; the receiver reads its own
                            // entry through JWTUtil.getCiphertextForPod.
                            for (Pod podTo : pods) {
                                JWTUtil.addEncryptedKeyForPod(claims, pubKey, podTo.getCurrentEncPubKey(), podTo.getId());
                            }
                        }

                        // A null token, for example when no signing key is available, leaves only
                        // the URL in the result.
                        String token = generateToken(claims, null, LinkedModeServerUtils.getInstance().getTimeout());
                        if (token != null) {
                            params.put("homesiteRedirectToken", token);
                        }
                    }
                }
            } catch (KeyPairNativeStorageException | SecurityManagerException e) {
                // A key or encryption failure leaves the URL without a token.
                logger.warn("Could not generate redirection token");
            }
        }
        return params;
    }

    /**
     * @param jwtString Incoming JWT token in request
     * @return Extracts Issuer from JWT token
     */
    private static String extractIssuer(String jwtString) {
        // Takes the text between the first and last dot, which is the payload segment of
        // header.payload.signature. A string with no dot makes substring throw.
        String verificationUnsigned = jwtString.substring(jwtString.indexOf('.') + 1, jwtString.lastIndexOf('.'));
        String headersJson = Base64URL.decode(verificationUnsigned);
        HashMap<String, Object> headerMap;
        try {
            ObjectMapper mapper = new ObjectMapper();
            headerMap = mapper.readValue(headersJson, HashMap.class);
        } catch (IOException e) {
            logger.error("Failed to decode token payload:" + e.getMessage());
            // Unparseable JSON gives null, which parseAndValidateToken turns into
            // MalformedJwtException.
            return null;
        }
        return  (String) headerMap.get("iss");
    }

    @Override
    public final PAEContext authenticate(String token, CalveroAuthFilter filter, HttpSession session, HttpServletRequest request){
        // The cast holds because parseAndValidateToken returns the parsed claims body.
        Claims claims = (Claims) parseAndValidateToken(token);
        String redirectedPodId = claims.getIssuer();

        // Resolve the location id from the request
        String locale = LocalizedMessageSource.getLocationId(request);
        HashMap<String, String> requestParams = new HashMap<>();
        // The location id travels through this map so validateAndProcessPrivateClaims can store it
        // via JWTUtil.setLocationId.
        requestParams.put("LocationID", locale);

        Map privateClaimsData = validateAndProcessPrivateClaims(claims, requestParams);

        PAEContext paeContext = JWTUtil.createContext(claims, filter, session, request,
                (String) privateClaimsData.get("PasswordCipherText"), (String) privateClaimsData.get("PinCipherText"));

        // Marks the session as redirected and records the issuing pod on the context for later
        // steps.
        session.setAttribute("siteRedirected", Boolean.TRUE);
        paeContext.setRedirectingPod(new TopologyManager().getPod(redirectedPodId));

        return paeContext;
    }

    @Override
    public final boolean shouldProcess() {
        // This handler always asks to process the request.
        return true;
    }
}
