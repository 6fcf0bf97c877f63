/*
 * Exposes one process-wide CommonJwtConfig through static accessors, and adds three fixed claim
 * strings of its own. Each setter writes straight into that shared instance, so a change made here
 * is seen by every caller of getCommonJwtConfig. Values start at the CommonJwtConfig defaults.
 */
package com.solbevo.vdi.sso.service.adminSSOImpl;

import com.solbevo.vdi.commonutils.Signature;
import com.solbevo.vdi.sso.service.impl.CommonJwtConfig;

/**
 * Wrapper around Common JWT config that
 * stores all the constants for JWT Processing.
 */
public class JwtConfig {
    /**
     * Created once at class load with the no-argument constructor, so no key vault name, friendly
     * name or public key attribute is set here.
     */
    private static final CommonJwtConfig commonJwtConfig = new CommonJwtConfig();

    public static CommonJwtConfig getCommonJwtConfig() {
        return commonJwtConfig;
    }

    /**
     * The subject, user and sid names are fixed literals, not stored in the shared config, so no
     * setter changes them.
     */
    public static String getJwtSubject() {
        return "adminSSO";
    }

    public static String getJwtClaimUser() {
        return "user";
    }

    public static String getJwtClaimSid() {
        return "sid";
    }

    public static String getJwtClaimDomain() {
        return commonJwtConfig.getJwtClaimKeyDomain();
    }

    public static String getJwtClaimTokenType() {
        return commonJwtConfig.getJwtClaimKeyTokenType();
    }

    public static String getJwtClaimTokenTypeAccessToken() {
        return commonJwtConfig.getJwtClaimValueTokenTypeAccessToken();
    }

    public static String getJwtClaimTokenTypeRefreshToken() {
        return commonJwtConfig.getJwtClaimValueTokenTypeRefreshToken();
    }

    /**
     * CommonJwtHandler reads the broker ID claim name through this method when it picks which
     * broker's keys verify a token, whatever config that handler was built with.
     */
    public static String getJwtClaimBrokerId() {
        return commonJwtConfig.getJwtClaimKeyBrokerId();
    }

    /**
     * Minutes; 30 by default, while the refresh token below defaults to 480.
     */
    public static int getAccessTokenValidityTime() {
        return commonJwtConfig.getAccessTokenValidityTimeInMin();
    }

    public static void setAccessTokenValidityTime(int time) {
        commonJwtConfig.setAccessTokenValidityTimeInMin(time);
    }

    public static int getRefreshTokenValidityTime() {
        return commonJwtConfig.getRefreshTokenValidityTimeInMin();
    }

    public static void setRefreshTokenValidityTime(int time) {
        commonJwtConfig.setRefreshTokenValidityTimeInMin(time);
    }

    public static int getKeyLength() {
        return commonJwtConfig.getKeyLength();
    }

    public static void setKeyLength(int keyLength) {
        commonJwtConfig.setKeyLength(keyLength);
    }

    public static int getSlackTimeInSeconds() {
        return commonJwtConfig.getSlackTimeInSeconds();
    }

    public static void setSlackTimeInSeconds(int slackTimeInSeconds) {
        commonJwtConfig.setSlackTimeInSeconds(slackTimeInSeconds);
    }

    public static Signature.Algorithm getSignatureAlgorithm() {
        return commonJwtConfig.getSignatureAlgorithm();
    }

    public static void setSignatureAlgorithm(Signature.Algorithm signatureAlgorithm) {
        commonJwtConfig.setSignatureAlgorithm(signatureAlgorithm);
    }

    public static int getKeyPairValidityDays() {
        return commonJwtConfig.getKeyPairValidityDays();
    }

    public static void setKeyPairValidityDays(int keyPairValidityDays) {
        commonJwtConfig.setKeyPairValidityDays(keyPairValidityDays);
    }
}
