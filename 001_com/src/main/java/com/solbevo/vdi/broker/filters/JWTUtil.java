package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.adamwrapper.ad.AdUserAuthInfo;
import com.solbevo.vdi.adamwrapper.utilities.SIDCompressionUtil;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.certssoutil.CertSsoDefs.CertSsoAuthSource;
import com.solbevo.vdi.common.fsp.FSPUpdateTask;
import com.solbevo.vdi.common.saml.SamlLdapConfiguration;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.Thumbprint.Algorithm;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.MessageSecurityBase;
import com.solbevo.vdi.messagesecurity.MessageSecurityBase.KeyAlgorithm;
import com.solbevo.vdi.messagesecurity.MessageSecurityBase.KeyPairAlgorithm;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.sharedcredman.SharedCredManager;
import com.solbevo.vdi.sso.service.impl.PrivateClaimValidationException;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.NextGenWinAuthFilter;
import net.calvero.portal.filters.CalveroAuthFilter;
import net.calvero.portal.filters.SecurIDAuthFilter3;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the JWT claim map on the issuing side and rebuilds a PAEContext from it on the receiving
 * side. Claim names must match across createClaims, generateSessionKey, decryptCredential,
 * authenticateFromClaims and validateClaims.
 */
public class JWTUtil {
    private static final Logger Log = Logger.getLogger(JWTUtil.class);
    /**
     * createClaims reads the set of used auth types from the session under this name.
     */
    private static final String usedAuthTypesAttr = CalveroAuthFilter.class
        .getName() + ".usedAuthTypesSet";

    private JWTUtil() {
    }

    /**
     * Returns a new map. If the pod endpoint lookup fails, the failure is only logged and hzEpt is
     * left out.
     */
    public static Map createClaims(PAEContext paeCtx, HttpServletRequest req, HttpSession session, boolean useTopology) {
        Map<String, Object> claims = new HashMap<>();
        // With topology, the endpoint id is the current pod's endpoint id; otherwise the cluster GUID
        if (useTopology) {
            TopologyManager topologyManager = new TopologyManager();
            try {
                claims.put("hzEpt", topologyManager.getCurrentPodEndpoint().getId());
            } catch (LdapAccessException e) {
                Log.warn("Could not fetch current pod endpoint ");
            }

        } else {
            String clusterGuid = DesktopTracker.getInstance().getClusterGuid();
            claims.put("hzEpt", clusterGuid);
        }

        claims.put("hzUsr", paeCtx.getUserSID());
        claims.put("hzUsrTyp", "Active Directory SID");

        // The session must hold this set, because it is dereferenced below. It is stored as a Set
        // but reads back as a List once the token is parsed.
        Set usedAuthTypes = (Set)session.getAttribute(usedAuthTypesAttr);
        claims.put("hzAuth", usedAuthTypes);
        claims.put("usrName", paeCtx.getUser());
        claims.put("domain", paeCtx.getDomain());
        
        // SID and UPN claims, skipped for NextGen Windows authentication
        if(!usedAuthTypes.contains(NextGenWinAuthFilter.getWinAuthType())){
            Set<String> usersSIDs = paeCtx.getUsersSIDs();
            Set<String> otherSIDs = new HashSet<>();
            Set<String> ntDomainSIDs = new HashSet<>();
            for (String sid : usersSIDs) {
                // NT domain SIDs are compressed separately. Other SIDs are kept verbatim, and
                // nulls are dropped only from that second set.
                if (Utility.isNtDomainSid(sid)) {
                    ntDomainSIDs.add(sid);
                    continue;
                }
                if (sid != null) {
                    otherSIDs.add(sid);
                }
            }
            claims.put("ntDomainSIDs", SIDCompressionUtil.compressSids(ntDomainSIDs));
            claims.put("otherSIDs", otherSIDs);
            claims.put("upn", paeCtx.getLoginUpn());
            claims.put("resolvedUpn", paeCtx.getResolvedUpn());
            claims.put("upns", paeCtx.getUpns());
        }

        // A fresh jti is made for every token, so hzBind differs per token even for the same
        // client.
        String jti = UUID.randomUUID().toString();
        claims.put("jti", jti);
        // The hash input is binding data followed by jti, for example "abc" + "1f2e..." gives
        // "abc1f2e...". validateClaims must concatenate in the same order.
        claims.put("hzBind", digestToBase64(LocalizedMessageSource.getBindingData(req)+ jti, Algorithm.SHA_256.digest));

        //Adding Cert authentication to claims
        claims.put("certAuthenticated", paeCtx.getCertAuthenticated());

        //Adding GSSAPI credential type to the claims
        claims.put("gssapi-sso-credentials-type", session.getAttribute("gssapi-sso-credentials-type"));
        
        // Add SAML claims
        if (paeCtx.getFirstSAMLArtifactID() != null) {
            claims.put("firstSamlArtifactId", paeCtx.getFirstSAMLArtifactID());
        }
        if(paeCtx.getEntitlementID() != null){
            claims.put("entitlementID", paeCtx.getEntitlementID());
        }
        if(paeCtx.getEntraLoginId() != null){
            claims.put("entraLoginId", paeCtx.getEntraLoginId());
        }
        if(paeCtx.getEntraUserOid() != null){
            claims.put("entraUserOid", paeCtx.getEntraUserOid());
        }
        // This is always present; authenticateFromClaims reads it back as a Boolean.
        claims.put("samlAuthDynamic", paeCtx.isSamlAuthDynamic());
        
        if (null != paeCtx.getSmartCardReader()) claims.put("smartCardReader", paeCtx.getSmartCardReader());
        if (null != paeCtx.getSmartCardHintUpn()) claims.put("smartCardHintUpn", paeCtx.getSmartCardHintUpn());
        return claims;
    }
    
    /**
     * Must run after createClaims, since it reads hzEpt and jti from the claims. Returns a new
     * 128-bit AES key, or null if key generation fails. The caller wraps the key with
     * putWrappedKey.
     */
    @SneakyThrows
    public static Key generateSessionKey(final String encPassword, final String encPin, final Map<String, Object> claims)
            throws SecurityManagerException {
        
        Key secretKey = null;
        
        try {
            MessageSecurityBase msBase = new MessageSecurityBase();
            // Generate AES 128 key 
            secretKey = msBase.makeSecretKey(128, KeyAlgorithm.AES);
            final Key encKey = secretKey;
            // If there is a existing PIN (cert auth), or a valid password, seal it with the session key into the claims.
            if (encPin != null || encPassword != null) {
                final String nodeId = (String)claims.get("hzEpt");
                final String jti = (String)claims.get("jti");
                // The AAD binds the sealed credential to this endpoint and token id.
                // decryptCredential rebuilds the same string and must match it byte for byte.
                final String aad = nodeId + jti;

                // When both are supplied, only the password is sealed.
                final String encCredentialType = encPassword != null ? "EncryptedPass" : "EncryptedPIN";
                final String encCredential = encPassword != null ? encPassword : encPin;
                final String sealedCredential = SecurityManagerUtil.sealForApiTransport(DestroyableString.fromCipherString(encCredential, true), DestroyableString.from(encKey.getEncoded()), aad.getBytes(), SecurityManagerUtil.ASKS_2).getCipherString();
                claims.put(encCredentialType, sealedCredential);
            }     

        } catch (MessageSecurityException e) {
            Log.error("Could not generate AES key");
        }
        return secretKey;
    }

    /**
     * Does nothing when no wrapping key is given. On failure the claim stays absent, so
     * decryptCredential returns null.
     */
    public static void putWrappedKey(Map<String, Object> claims, final Key sessionKey, final String wrappingKeyPem, final String wrappedKeyClaim) {
        try {
            if (wrappingKeyPem != null) {
                MessageSecurityBase msBase = new MessageSecurityBase();
                RSAPublicKey wrappingKey = (RSAPublicKey)MessageSecurityBase.stringToPublicKey(wrappingKeyPem, KeyPairAlgorithm.RSA);
                String wrappedKey = msBase.wrapDataEncryptionKey(wrappingKey, DestroyableString.from(sessionKey.getEncoded()));
                claims.put(wrappedKeyClaim, wrappedKey);
            }
        } catch (MessageSecurityException | SecurityManagerException e) {
            // We had some errors wrapping the AES key.
            // Leave this key out, so the claim is missing and nothing tries to unwrap it.
            Log.warn("Failed to wrap key.", e);
        }
    }

    /**
     * Returns null if the digest algorithm is unavailable; validateClaims treats null as a
     * mismatch.
     */
    private static String digestToBase64(String str, String algo) {
        String hash = null;

        try {
            MessageDigest digest = MessageDigest.getInstance(algo);
            byte[] digestBytes = digest.digest(str.getBytes(StandardCharsets.UTF_8));
            hash = Base64.encodeToString(digestBytes);
        } catch (NoSuchAlgorithmException e) {
            Log.warn("Could not generate hash");
        }
        return hash;
    }

    /**
     * Returns null at the first missing piece: credential claim, wrapped key, key pairs, a usable
     * unwrapped key, or a successful unseal.
     */
    public static String decryptCredential(final Claims claims, String wrappedKeyClaim) {
        final String nodeId = (String)claims.get("hzEpt");
        final String jti = (String)claims.get("jti");
        final String aad = nodeId + jti;

        String credential = null;
        // Check if the JWT has the credentials in them. If they do not exist, simply return null.
        credential = (String) claims.getOrDefault("EncryptedPass", claims.get("EncryptedPIN"));
        if (credential == null) {
            return null;
        }
        // Retrieve the WrappedKey from the claims. If there is none, return null.
        String wrappedDataEncryptionKey = (String) claims.get(wrappedKeyClaim);
        if (wrappedDataEncryptionKey == null) {
            return null;
        }

        // Get all the certificates which can be used for decryption.
        List<KeyPair> keys = null;
        try {
            keys = SharedCredManager.getEncryptionKeyPairs();
        } catch (KeyVaultException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            Log.debug("Unable to get the Encryption certificates from the keystore");
            return null;
        }

        // Try unwrapping the key with each and every certificate.
        final DestroyableString unwrappedKey = unwrapDataKey(wrappedDataEncryptionKey, keys);
        if (unwrappedKey == null || unwrappedKey.isEmpty()) {
            return null;
        }
        
        try {
            // Use the unwrapped key to unseal the cipher (SSO password).
            byte[] rawCipherText = credential.getBytes(StandardCharsets.UTF_8);
            // The AAD bytes use the platform default charset, the same as when sealing.
            final DestroyableString ssoCredential = SecurityManagerUtil.unsealAfterApiTransport(rawCipherText, unwrappedKey, aad.getBytes());
            credential = ssoCredential.getCipherString(); 
        } catch (SecurityManagerException e) {
            Log.error("Error While Decrypting the SSO Credential",e);
            // Unsealing failed; treat the credential as absent.
            return null;
        }
        return credential;
    }

    /**
     * Tries the key pairs in list order and returns the first non-empty key. Returns null for an
     * empty list or when every attempt fails or throws.
     */
    private static DestroyableString unwrapDataKey(final String wrappedKey, final List<KeyPair> keys) {
        for (KeyPair key : keys) {
            DestroyableString unwrappedKey = null;
            try {
                // Try our best to unwrap the DataKey from the wrappedKey. 
                unwrappedKey = new MessageSecurityBase().unwrapDataEncryptionKey(wrappedKey, key.getPrivate());
                // If this is a valid AES key, use it to decrypt the SSO credential specfied in the JWT. 
                if (unwrappedKey != null && !unwrappedKey.isEmpty()) {
                    return unwrappedKey;
                }
            } catch (Exception e) {
                // This key pair may not have been used to wrap the key; go to the next one without logging.
            }
        }
        return null;
    }

    @SneakyThrows
    public static PAEContext authenticateFromClaims(Claims claims, CalveroAuthFilter authFilter, HttpSession session, HttpServletRequest req, String encPassword, String encSmartCardPin) {
        PAEContext paeCtx = null;
        // hzAuth must be present, because contains is called on it below.
        List<String> hzAuth = (List<String>)claims.get("hzAuth");
        String toAuthSid = (String)claims.get("hzUsr");
        // If there is no SID in the claims, return null.
        if (StringUtils.isBlank(toAuthSid)) {
            return null;
        }
        String domain = (String)claims.get("domain");
        String user = (String)claims.get("usrName");
        Log.debug("JWTAuth:SID = {}", toAuthSid);

        paeCtx = PAEContext.fromSession(session);
        if (paeCtx == null) {
            // Without a password, a NextGen Windows token falls to the claim branch, where SIDs
            // and UPNs come out empty.
            if(hzAuth.contains(NextGenWinAuthFilter.getWinAuthType()) && encPassword != null) {
                AdUserAuthInfo authInfo = null;
                try {
                    authInfo = AdUserAuthInfo.authenticate(domain, user, DestroyableString.fromCipherString(encPassword, true));
                    paeCtx = new PAEContext(authInfo.getUserName());
                    paeCtx.setLoginUpn(authInfo.getUpn());
                    paeCtx.setResolvedUpn(authInfo.getResolvedUpn());
                    paeCtx.setUsersSIDs(authInfo.getUserSids());
                    paeCtx.setUserSID(authInfo.getUserSid());
                    paeCtx.setDomain(domain);
                    authInfo.requestFspUpdate();
                } finally {
                    if(authInfo != null) {
                        authInfo.release();
                    }
                }
            } else {
                // Build the context from the claims and associate it with the user's SID.
                paeCtx = new PAEContext(user);
                paeCtx.setDomain(domain);
                paeCtx.setUserSID(toAuthSid);
                paeCtx.setLoginUpn((String)claims.get("upn"));
                paeCtx.setResolvedUpn((String)claims.get("resolvedUpn"));
                List<String> upnList = (List<String>)claims.get("upns");
                HashSet<String> upns = null;
                if(upnList != null){
                    upns = new HashSet<String>(upnList);
                }
                paeCtx.setUpns(upns);

                //Setting Cert authentication in PAEContext
                boolean certAuth =  claims.get("certAuthenticated", Boolean.class);
                paeCtx.setCertAuthenticated(certAuth);

                Set<String> sids = new HashSet<String>();
                Map<String, List<String>> compressedSIDs = (Map<String, List<String>>) claims.get("ntDomainSIDs");
                if(compressedSIDs != null){
                    sids.addAll(SIDCompressionUtil.decompressSIDs(compressedSIDs));
                }

                List<String> otherSids = (List<String>) claims.get("otherSIDs");
                if(otherSids != null){
                    sids.addAll(otherSids);
                }
                paeCtx.setUsersSIDs(sids);
                // The context is bound before the FSP update and bound again below after the
                // remaining fields are set.
                paeCtx.bindToRequest(req);
                FSPUpdateTask.getInstance().requestFSPUpdate(paeCtx.getUser(), paeCtx.getDomain(), paeCtx.getUserSID(), paeCtx.getUsersSIDs());
            }
        } else if (!paeCtx.getUserSID().equals(toAuthSid)) {
            // The user is already authenticated, but its session has a different users SID.
            // Trying to replace the authenticated user with a new one is not allowed.
            // So throw a FatalAuthException
            throw new FatalAuthException("JWT : User SID don't match for re-authentication, existing: "
                + paeCtx.getUserSID() + ", attempted: " + toAuthSid, ((JWTAuthFilter) authFilter).initServerRdn());
        }
        
        req.setAttribute("username", paeCtx.getDomain() + "\\" + paeCtx.getUser());
        if (encPassword != null) {
            paeCtx.setEncPassword(encPassword);
        }
        if(encSmartCardPin != null){
            paeCtx.setEncSmartCardPIN(encSmartCardPin);
        }
        // If SAML is among the authentication sources provided in the JWT token,
        // and a password or Smart Card Pin credential is not supplied, mark it as CertSsoAuthSource.JwtOn.
        if (hzAuth.contains("saml") && encPassword == null && encSmartCardPin == null) {
            paeCtx.setCertSsoAuthenticatorSource(CertSsoAuthSource.JwtOn);
        }

        paeCtx.setWorkspaceoneModeEnabledClient(Utils.hasSessionFeature(session, "acceptWorkspaceOneMode"));
        paeCtx.bindToRequest(req);
        // Defensive copy so the session holds its own mutable set.
        HashSet originalSet = new HashSet(hzAuth);
        session.setAttribute(CalveroAuthFilter.usedAuthTypesKey, originalSet);
        Set<String> ignoredAuthTypes = new HashSet<>();
        ignoredAuthTypes.add("jwt");
        session.setAttribute(CalveroAuthFilter.ignoredAuthTypesKey, ignoredAuthTypes);
        
        // These run for both new and reused contexts, so missing claims overwrite existing values
        // with null.
        paeCtx.setFirstSAMLArtifactID((String) claims.get("firstSamlArtifactId"));
        paeCtx.setEntitlementID((String) claims.get("entitlementID"));
        paeCtx.setEntraLoginId((String) claims.get("entraLoginId"));
        paeCtx.setEntraUserOid((String) claims.get("entraUserOid"));
        paeCtx.setSamlAuthDynamic(claims.get("samlAuthDynamic", Boolean.class));
        paeCtx.setSmartCardReader(claims.get("smartCardReader", String.class));
        paeCtx.setSmartcardHintUpn(claims.get("smartCardHintUpn", String.class));
        return paeCtx;
    }

    /**
     * hzBind is the current request's binding data. Throws PrivateClaimValidationException at the
     * first failed check.
     */
    @SneakyThrows
    public static void validateClaims(Claims claims, String hzBind){
        List<String> authsFromJWT = (List<String>)claims.get("hzAuth");
        SamlLdapConfiguration samlLdapConfiguration = SamlUtil.getSamlConfiguration();

        if(samlLdapConfiguration.isSamlAuthRequired() && !authsFromJWT.contains("saml")){
            throw new PrivateClaimValidationException("Saml Auth is mandatory but user is not authenticated with saml auth with the pod which has created the JWT ");
        }

        // Cert, RADIUS and SecurID requirements are enforced only when SAML is not required.
        if(!samlLdapConfiguration.isSamlAuthRequired()) {
            if (!authsFromJWT.contains("cert-auth") && CertificateAuthFilter.certAuthRequirement == 2) {
                throw new PrivateClaimValidationException("Cert Auth is mandatory but user is not authenticated with cert auth with the pod which has created the JWT ");
            }
            if (!authsFromJWT.contains("RADIUS") && RadiusAuthFilter.radiusEnabled) {
                throw new PrivateClaimValidationException("Radius Auth is mandatory but user is not authenticated with radius auth with the pod which has created the JWT ");
            }
            if (!authsFromJWT.contains("SecurID") && SecurIDAuthFilter3.securIdEnabled) {
                throw new PrivateClaimValidationException("Secure ID  Auth is mandatory but user is not authenticated with secure ID auth with the pod which has created the JWT ");
            }
        }

        String userTypeFromJWT = (String)claims.get("hzUsrTyp");
        // A missing hzUsrTyp claim throws NullPointerException rather than the validation
        // exception.
        if(!userTypeFromJWT.equals("Active Directory SID")){
            throw new PrivateClaimValidationException("userType in JWT token is not valid");
        }

        String jwtClientTokenBind = (String)claims.get("hzBind");
        String jti = (String)claims.get("jti");
        // Recomputed exactly as createClaims did, so a token replayed from another client fails
        // here.
        String binding_data_hash = digestToBase64(hzBind+jti, Algorithm.SHA_256.digest);

        if(binding_data_hash == null || !binding_data_hash.equals(jwtClientTokenBind)){
            throw new PrivateClaimValidationException("JWT token is not received from expected client");
        }
        if (!claims.containsKey("certAuthenticated")){
            throw new PrivateClaimValidationException("Missing cert Auth");

        }

    }

    /** Claim holding the session key wrapped for a pod: this prefix followed by the pod id. */
    static final String POD_WRAPPED_KEY_CLAIM_PREFIX = "wrpk.";

    /**
     * Same as createClaims.
     */
    public static Map buildClaims(PAEContext paeCtx, HttpServletRequest req, HttpSession session, boolean useTopology) {
        return createClaims(paeCtx, req, session, useTopology);
    }

    /**
     * Seals the credentials into the claims with a new session key (generateSessionKey).
     *
     * @return the session key, to be wrapped for each receiving pod; null on failure
     */
    public static Key encryptCredentials(final String encPassword, final String encPin, final Map<String, Object> claims)
            throws SecurityManagerException {
        return generateSessionKey(encPassword, encPin, claims);
    }

    /**
     * Wraps the session key with a pod's public key, so only that pod can open the credentials.
     */
    public static void addEncryptedKeyForPod(Map<String, Object> claims, final Key sessionKey, final String podPublicKeyPem,
            final String podId) {
        putWrappedKey(claims, sessionKey, podPublicKeyPem, POD_WRAPPED_KEY_CLAIM_PREFIX + podId);
    }

    /**
     * @return the credential of the token opened with the key wrapped for this pod, or null
     */
    public static String getCiphertextForPod(final Claims claims, final String podId) {
        return decryptCredential(claims, POD_WRAPPED_KEY_CLAIM_PREFIX + podId);
    }

    /**
     * Records the client's location id in the claims of a redirected token.
     */
    public static void setLocationId(final Claims claims, final String locationId) {
        if (locationId != null) {
            claims.put("locationId", locationId);
        }
    }

    /**
     * Same as authenticateFromClaims.
     */
    public static PAEContext createContext(Claims claims, CalveroAuthFilter authFilter, HttpSession session, HttpServletRequest req,
            String encPassword, String encSmartCardPin) {
        return authenticateFromClaims(claims, authFilter, session, req, encPassword, encSmartCardPin);
    }
}
