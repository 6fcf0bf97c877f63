package com.solbevo.vdi.sso.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.commonutils.Base64URL;
import com.solbevo.vdi.commonutils.Signature;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sso.service.JwtHandler;
import com.solbevo.vdi.sso.service.KeyPairGenerationService;
import com.solbevo.vdi.sso.service.adminSSOImpl.JwtConfig;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.io.IOException;
import java.security.Key;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.naming.directory.Attributes;

public class CommonJwtHandler implements JwtHandler {
    private static final Logger log = Logger.getLogger(CommonJwtHandler.class);

    /** The key pair service used to generate and retreieve keypairs to sign and parse JWTs */
    protected KeyPairGenerationService keyPairService;
    /** The currently used broker Id */
    private String brokerId;
    /** The current JWT config */
    private CommonJwtConfig jwtConfig;

    private SignatureAlgorithm resolveSignatureAlgorithm() {
        if (jwtConfig.getSignatureAlgorithm() == Signature.Algorithm.RSA_SHA256RSA) {
            return SignatureAlgorithm.RS256;
        } else {
            return SignatureAlgorithm.RS384;
        }
    }

    /**
     * Constructor that allows passing a custom JWT configuration such as, for
     * example, for Admin SSO or CS bootstrap token.
     *
     * @param brokerId Broker ID to generate the public keys under. The value of
     *                 this is used as the LDAP entry name to store the
     *                 information for the public key in.
     * @param jwtConfig Custom JWT configuration. Will be used to resolve LDAP info,
     *                  key length, etc.
     */
    public CommonJwtHandler(String brokerId, CommonJwtConfig jwtConfig) {
        this.brokerId = brokerId;
        if (jwtConfig != null) {
            this.jwtConfig = jwtConfig;
            KeyVaultOptions keyVaultOptions = new KeyVaultOptions(jwtConfig.getKeyVaultName(),
                    jwtConfig.getKeyVaultFriendlyName(),
                    jwtConfig.getKeyStoreName());
            LdapKeyStoreService ldapKeyStoreService = new LdapKeyStoreService(brokerId,
                    jwtConfig.getConfigOu(),
                    jwtConfig.getLdapObjectClass(),
                    jwtConfig.getPublicKeyAttr());
            KeyPairOptions keyPairOptions = new KeyPairOptions(jwtConfig.getKeyLength(),
                    jwtConfig.getKeyPairValidityDays(), jwtConfig.getSlackTimeInSeconds(),
                    jwtConfig.getSignatureAlgorithm());
            this.keyPairService = new CommonKeyPairGenerationService(keyVaultOptions, ldapKeyStoreService,
                    keyPairOptions);
        }
    }

    @Override
    public String generateToken(Map<String, Object> claims, Map<String, Object> jwtParameters,
                                int tokenValidityMinutes) throws KeyPairNativeStorageException {
        if (tokenValidityMinutes <= 0) {
            throw new IllegalArgumentException("Invalid expiration time.");
        }
        if (keyPairService == null) {
            throw new IllegalStateException("No key pair service.");
        }
        Key privateKey = keyPairService.getPrivateKey();

        // Pay attention to the TimeZone to make it the same in parsing.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date now = cal.getTime();
        cal.add(Calendar.MINUTE, tokenValidityMinutes);
        Date exp = cal.getTime();

        JwtBuilder builder = Jwts.builder();
        boolean jtiNotSet = true;
        if (claims != null) {
            claims.forEach((name, value) -> builder.claim(name, value));
            // Generate JWT ID unless it's been specified as a claim already
            if(claims.containsKey(Claims.ID)) {
                jtiNotSet = false;
            }
        }
        builder.claim(jwtConfig.getJwtClaimKeyBrokerId(), this.brokerId);

        String subject = claims == null ? CommonJwtConfig.DEFAULT_JWT_CLAIM_SUBJECT_VALUE
                : (String) claims.getOrDefault(CommonJwtConfig.JWT_CLAIM_KEY_SUBJECT, CommonJwtConfig.DEFAULT_JWT_CLAIM_SUBJECT_VALUE);

        // Optional configuration parameters
        if (jwtParameters != null && !jwtParameters.isEmpty()) {
            setCertificateSerialNumber(builder);
            builder.setHeaderParams(jwtParameters);
        }
        builder.setSubject(subject)
            .setIssuedAt(now)
            .setNotBefore(now)
            .setExpiration(exp)
            .signWith(resolveSignatureAlgorithm(), privateKey);

        if(jtiNotSet){
            builder.setId(UUID.randomUUID().toString());
        }
        return builder.compact();
    }

    /**
     * Overridden by derived classes that want to add a cert serial number header
     */
    protected void setCertificateSerialNumber(JwtBuilder builder) throws KeyPairNativeStorageException {
        // Default is no-op
    }

    @Override
    public String generateToken(Map<String, Object> claims, int tokenValidityMinutes) throws KeyPairNativeStorageException {
        return generateToken(claims, null, tokenValidityMinutes);
    }


    @Override
    public Map<String, Object> parseAndValidateToken(String jsonWebToken)
            throws LdapKeyStoreException, ExpiredJwtException, UnsupportedJwtException, MalformedJwtException,
            SignatureException, IllegalArgumentException {
        if (jsonWebToken == null || jsonWebToken.isEmpty()) {
            throw new MalformedJwtException("Null Token.");
        }

        String brokerIdFromToken = extractBrokerId(jsonWebToken);
        if (brokerIdFromToken == null) {
            throw new MalformedJwtException("No Broker Id in Token.");
        }

        List<Key> keys;
        if (brokerIdFromToken.equals(this.brokerId)) {
            if (keyPairService == null) {
                throw new IllegalArgumentException("No Key Pair Service.");
            }
            keys = keyPairService.getPublicKeys();
        } else {
            // Token issued by another broker: read that broker's public keys from LDAP.
            LdapKeyStoreService ldapKeyStoreService = new LdapKeyStoreService(brokerIdFromToken,
                    jwtConfig.getConfigOu(),
                    jwtConfig.getLdapObjectClass(),
                    jwtConfig.getPublicKeyAttr());
            keys = ldapKeyStoreService.getPublicKeys();
        }

        if (keys == null || keys.size() == 0) {
            throw new LdapKeyStoreException("Can't retrieve public keys from Ldap.");
        }

        // One key fails with a bad signature: try the next; all keys fail: throw a new SignatureException.
        for (Key akey : keys) {
            try {
                CommonJwtParser jwtParser = new CommonJwtParser();
                jwtParser.setClockSkewSeconds(jwtConfig.getClockSkewSeconds());
                Jwt jwt = jwtParser.setAlgorithm(resolveSignatureAlgorithm())
                        .setSigningKey(akey)
                        .parseClaimsJws(jsonWebToken);
                return (Map<String, Object>) jwt.getBody();
            } catch (SignatureException e) {
                log.debug("Failed to parse token with public key: " + akey);
            }
        }

        // Exceptions other than SignatureException, e.g. ExpiredJwtException, ... , will be thrown directly.
        throw new SignatureException("Invalid signature");
    }

    @Override
    public List<Attributes> getAllPublicKeys() throws LdapKeyStoreException {
        return keyPairService.getAllPublicKeys();
    }

    private String extractBrokerId(String jwtToken) {
        int begin = jwtToken.indexOf('.') + 1;
        int end = jwtToken.lastIndexOf('.');
        if (end < begin) {
            throw new MalformedJwtException("Malformed Token.");
        }
        String payload = jwtToken.substring(begin, end);
        String payloadUtf8 = Base64URL.decode(payload);

        ObjectMapper mapper = new ObjectMapper();
        HashMap<String, Object> jwtClaims = null;
        try {
            jwtClaims = mapper.readValue(payloadUtf8, HashMap.class);
        } catch (IOException e) {
            log.error("Failed to decode token payload:" + e.getMessage());
            return null;
        }

        Object brokerIdClaim = jwtClaims.get(JwtConfig.getJwtClaimBrokerId());
        return brokerIdClaim == null ? null : brokerIdClaim.toString();
    }

    @Override
    public List<X509Certificate> getAllCertificates() throws KeyPairNativeStorageException {
        return Arrays.asList(keyPairService.getAllCertificates());
    }

    public Set<String> getAllBase64EncodedCertificates() throws KeyPairNativeStorageException, CertificateEncodingException {
        Set<String> base64Certs = new HashSet<String>();

        List<X509Certificate> certificates = getAllCertificates();
        for (X509Certificate cert: certificates) {
            String base64Cert = Utility.convertX509CertificateToBase64Pem(cert);
            base64Certs.add(base64Cert);
        }

        return base64Certs;
    }

    @Override
    public Map<String, Object> validateAndProcessPrivateClaims(Claims jwtClaims, Map<String, Object> customClaims)
            throws PrivateClaimValidationException {
        // Default is a no-op. Only specific use-cases that can or have private claims to validate
        // will need to override to provide the implementation.
        return null;
    }
}
