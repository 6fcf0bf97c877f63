/*
 * Holds the mutable settings that a JWT handler and its key pair service are built from: claim
 * names, token and key lifetimes, key length, signature algorithm, clock tolerance, and the LDAP
 * and key vault names used to store keys. CommonJwtHandler reads the vault, LDAP and key pair
 * values once, when it is constructed. It keeps reading the claim names, clock skew and algorithm
 * for every token it signs or checks. Instances are shared through static holders, and the setters
 * have no locking.
 */
package com.solbevo.vdi.sso.service.impl;

import com.solbevo.vdi.commonutils.Signature;
import com.solbevo.vdi.commonutils.SslUtils;

import java.util.Set;

public class CommonJwtConfig {
    // Claim keys and values
    public static final String JWT_CLAIM_KEY_SUBJECT = "subject";
    // RFC 7519 section 4.1.3. "aud"
    public static final String JWT_CLAIM_KEY_AUDIENCE = "aud";
    // Default value for the claim subject in case it's not provided in the token.
    public static final String DEFAULT_JWT_CLAIM_SUBJECT_VALUE = "Not Set";

    // CS custom claim attribute for whether the Admin is Cloud Admin or other classic Admin types.
    // This value of this claim will be either "true" or "false".
    public static final String JWT_CLAIM_KEY_CLOUD_ADMIN = "cloudAdmin";

    /**
     * Clock skew bounds in seconds; neither the constructors nor setClockSkewSeconds refer to
     * them.
     */
    public static final int DEFAULT_CLOCK_SKEW_SECONDS = 60;
    public static final int MIN_CLOCK_SKEW_SECONDS = 2;
    public static final int MAX_CLOCK_SKEW_SECONDS = 300;

    /**
     * CommonJwtHandler signs and verifies with RS256 when the configured algorithm is
     * RSA_SHA256RSA, and with RS384 for any other value, including this default.
     */
    private static final Signature.Algorithm defaultSignatureAlgorithm = Signature.Algorithm.RSA_SHA384RSA;
    /**
     * An immutable set: adding to it throws, and a contains check for null throws
     * NullPointerException rather than returning false.
     */
    public static final Set<Signature.Algorithm> SUPPORTED_SIGNATURE_ALGORITHMS = Set.of(
            Signature.Algorithm.RSA_SHA384RSA,
            Signature.Algorithm.RSA_SHA256RSA
    );
    /**
     * Null, so the key store name stays unset unless a consumer calls the setter, as the AVM and
     * CS configs do.
     */
    private static final String defaultKeyStoreName = null;

    /**
     * Claim names; the handler adds the broker ID under jwtClaimKeyBrokerId on every token it
     * generates.
     */
    private String jwtClaimKeyDomain;
    private String jwtClaimKeyTokenType;
    private String jwtClaimValueTokenTypeAccessToken;
    private String jwtClaimValueTokenTypeRefreshToken;
    private String jwtClaimKeyBrokerId;
    /**
     * Lifetimes in minutes for the two token types.
     */
    private int accessTokenValidityTimeInMin;
    private int refreshTokenValidityTimeInMin;
    private int keyLength;
    /**
     * Seconds handed to KeyPairOptions together with the key length, key pair validity days and
     * algorithm.
     */
    private int slackTimeInSeconds;
    /**
     * Seconds of leeway given to the parser for each public key tried when a token is validated.
     */
    private int clockSkewSeconds;
    private Signature.Algorithm signatureAlgorithm;
    private int keyPairValidityDays;
    private String keyStoreName;

    /**
     * Passed with the broker ID and publicKeyAttr to build the LDAP key store used for reading and
     * storing public keys.
     */
    private String configOu;
    private String ldapObjectClass;
    
    // Various fields and properties we allow to be overridden
    private String keyVaultName;
    /**
     * Null after the no-argument constructor; the five-argument constructor or the setter supplies
     * it, together with keyVaultName and publicKeyAttr.
     */
    private String keyVaultFriendlyName;
    private String publicKeyAttr;
    /** The attribute name for Key Refresh config */
    private String keyRefreshConfigAttr;
    /** The prefix/search string for Key refresh status, to retrieve status and cn */
    private String keyRefreshConfigPrefix;

    /**
     * Sets the defaults; keyRefreshConfigPrefix is not assigned here, so it keeps the field
     * default of null.
     */
    public CommonJwtConfig() {
        configOu = "ou=Server,ou=properties";
        ldapObjectClass = "pae-VDMProperties";
        keyStoreName = defaultKeyStoreName;
        keyVaultName = null; // Consumers need to specify this
        keyVaultFriendlyName = null; // Consumers need to specify this
        publicKeyAttr = null; // Needs to be set by the consumers
        keyRefreshConfigAttr = null;
        jwtClaimKeyDomain = "domain";
        jwtClaimKeyTokenType = "token type";
        jwtClaimValueTokenTypeAccessToken = "access token";
        jwtClaimValueTokenTypeRefreshToken = "refresh token";
        jwtClaimKeyBrokerId = "broker id";
        accessTokenValidityTimeInMin = 30;
        // Eight hours, 8 * 60 = 480 minutes.
        refreshTokenValidityTimeInMin = 8 * 60;
        // The value is taken at construction; setKeyLength overrides it.
        keyLength = SslUtils.getSelfSignedCertRsaKeyLengthBits();
        slackTimeInSeconds = 5;
        // Starts at zero rather than at any of the clock skew constants above.
        clockSkewSeconds = 0;
        signatureAlgorithm = defaultSignatureAlgorithm;
        // Key pairs are valid for seven days by default.
        keyPairValidityDays = 7;
    }

    /**
     * Constructor with the ones that derived classes can override, to avoid everyone having to use setters. 
     */
    public CommonJwtConfig(String keyVaultName, String keyVaultFriendlyName, String publicKeyAttr, String keyRefreshConfigAttr, String keyRefreshConfigPrefix) {
        // Runs the defaults first, so the five arguments below overwrite only their own fields,
        // for example publicKeyAttr, while claim names and lifetimes keep their defaults.
        this();
        this.keyVaultName = keyVaultName;
        this.keyVaultFriendlyName = keyVaultFriendlyName;
        this.publicKeyAttr = publicKeyAttr;
        this.keyRefreshConfigAttr = keyRefreshConfigAttr;
        this.keyRefreshConfigPrefix = keyRefreshConfigPrefix;
    }

    public String getJwtClaimKeyDomain() {
        return jwtClaimKeyDomain;
    }

    public void setJwtClaimKeyDomain(String jwtClaimKeyDomain) {
        this.jwtClaimKeyDomain = jwtClaimKeyDomain;
    }

    public String getJwtClaimKeyTokenType() {
        return jwtClaimKeyTokenType;
    }

    public void setJwtClaimKeyTokenType(String jwtClaimKeyTokenType) {
        this.jwtClaimKeyTokenType = jwtClaimKeyTokenType;
    }

    public String getJwtClaimValueTokenTypeAccessToken() {
        return jwtClaimValueTokenTypeAccessToken;
    }

    public void setJwtClaimValueTokenTypeAccessToken(String jwtClaimValueTokenTypeAccessToken) {
        this.jwtClaimValueTokenTypeAccessToken = jwtClaimValueTokenTypeAccessToken;
    }

    public String getJwtClaimValueTokenTypeRefreshToken() {
        return jwtClaimValueTokenTypeRefreshToken;
    }

    public void setJwtClaimValueTokenTypeRefreshToken(String jwtClaimValueTokenTypeRefreshToken) {
        this.jwtClaimValueTokenTypeRefreshToken = jwtClaimValueTokenTypeRefreshToken;
    }

    public String getJwtClaimKeyBrokerId() {
        return jwtClaimKeyBrokerId;
    }

    public void setJwtClaimKeyBrokerId(String jwtClaimKeyBrokerId) {
        this.jwtClaimKeyBrokerId = jwtClaimKeyBrokerId;
    }

    public int getAccessTokenValidityTimeInMin() {
        return accessTokenValidityTimeInMin;
    }

    public void setAccessTokenValidityTimeInMin(int accessTokenValidityTimeInMin) {
        this.accessTokenValidityTimeInMin = accessTokenValidityTimeInMin;
    }

    public int getRefreshTokenValidityTimeInMin() {
        return refreshTokenValidityTimeInMin;
    }

    public void setRefreshTokenValidityTimeInMin(int refreshTokenValidityTimeInMin) {
        this.refreshTokenValidityTimeInMin = refreshTokenValidityTimeInMin;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    public int getSlackTimeInSeconds() {
        return slackTimeInSeconds;
    }

    public void setSlackTimeInSeconds(int slackTimeInSeconds) {
        this.slackTimeInSeconds = slackTimeInSeconds;
    }

    public int getClockSkewSeconds() {
        return clockSkewSeconds;
    }

    public void setClockSkewSeconds(int clockSkewSeconds) {
        this.clockSkewSeconds = clockSkewSeconds;
    }

    public Signature.Algorithm getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(Signature.Algorithm signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public int getKeyPairValidityDays() {
        return keyPairValidityDays;
    }

    public void setKeyPairValidityDays(int keyPairValidityDays) {
        this.keyPairValidityDays = keyPairValidityDays;
    }

    public String getKeyStoreName() {
        return keyStoreName;
    }

    /**
     * The AVM and CS configs both set the same store name here, so they share one key store name.
     */
    public void setKeyStoreName(String keyStoreName) {
        this.keyStoreName = keyStoreName;
    }

    public String getConfigOu() {
        return configOu;
    }

    public void setConfigOu(String configOu) {
        this.configOu = configOu;
    }

    public String getLdapObjectClass() {
        return ldapObjectClass;
    }

    public void setLdapObjectClass(String ldapObjectClass) {
        this.ldapObjectClass = ldapObjectClass;
    }

    public String getKeyVaultName() {
        return keyVaultName;
    }

    public void setKeyVaultName(String keyVaultName) {
        this.keyVaultName = keyVaultName;
    }

    public String getKeyVaultFriendlyName() {
        return keyVaultFriendlyName;
    }

    public void setKeyVaultFriendlyName(String keyVaultFriendlyName) {
        this.keyVaultFriendlyName = keyVaultFriendlyName;
    }

    public String getPublicKeyAttr() {
        return publicKeyAttr;
    }

    public void setPublicKeyAttr(String publicKeyAttr) {
        this.publicKeyAttr = publicKeyAttr;
    }

    /**
     * Kept for key refresh consumers; CommonJwtHandler itself does not pass this value or the
     * prefix on.
     */
    public String getKeyRefreshConfigAttr() {
        return keyRefreshConfigAttr;
    }

    public void setKeyRefreshConfigAttr(String keyRefreshConfigAttr) {
        this.keyRefreshConfigAttr = keyRefreshConfigAttr;
    }

    public String getKeyRefreshConfigPrefix() {
        return keyRefreshConfigPrefix;
    }

    public void setKeyRefreshConfigPrefix(String keyRefreshConfigPrefix) {
        this.keyRefreshConfigPrefix = keyRefreshConfigPrefix;
    }
}
