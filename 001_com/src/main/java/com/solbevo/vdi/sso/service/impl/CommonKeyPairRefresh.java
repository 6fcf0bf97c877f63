/*
 * Runs a blocking loop that, once per check interval, reads name-value overrides from a common
 * LDAP entry and checks each one. It copies changed values into the shared CommonJwtConfig, and
 * key-related ones also into the key pair generation service, then asks that service to refresh
 * the key pair. rekeyStart runs the loop on the caller's thread until rekeyStop clears the running
 * flag and wakes the wait on lock. An out-of-range or unsupported value is logged and ignored,
 * keeping the previous setting. A failed LDAP read skips all overrides for that pass, but the
 * refresh still runs.
 */
package com.solbevo.vdi.sso.service.impl;

import com.solbevo.vdi.commonutils.Signature.Algorithm;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.ldap.LdapUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sso.service.KeyPairRefresh;

import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attributes;

public class CommonKeyPairRefresh implements KeyPairRefresh {

    private static final Set<Algorithm> supportedAlgorithms = CommonJwtConfig.SUPPORTED_SIGNATURE_ALGORITHMS;
    private static final Logger logger = Logger.getLogger(CommonKeyPairRefresh.class);
    /**
     * Static, so an interval override applied by one instance changes the wait for every instance
     * in the process. It starts at one hour (3,600,000 ms).
     */
    private static long checkIntervalMillis = 3600000L;
    /**
     * Monitor the loop waits on between passes; notifyRefresh signals it so the wait can end
     * early.
     */
    private final Object lock = new Object();
    /**
     * Volatile so the loop's while check sees a stop made from another thread without holding
     * lock.
     */
    private volatile boolean running = true;

    private CommonKeyPairGenerationService keyPairGenerationService;
    private String configAttr;
    private String validityDaysAttr;
    private String checkIntervalAttr;
    private String keyLengthAttr;
    private String slackTimeAttr;
    private String algorithmAttr;
    private String accessTokenValidityAttr;
    private String refreshTokenValidityAttr;
    private String clockSkewAttr;
    private CommonJwtConfig jwtConfig;
    private String tenantName;

    /**
     * Derives each override's name from the config prefix, so prefix p gives
     * p-sso-key-validity-days. Builds the generation service from the config's current values,
     * which later overrides replace in both places.
     */
    public CommonKeyPairRefresh(String tenantName, CommonJwtConfig config) {
        this.configAttr = config.getKeyRefreshConfigAttr();
        this.jwtConfig = config;
        this.tenantName = tenantName;
        String configPrefix = config.getKeyRefreshConfigPrefix();
        this.validityDaysAttr = String.format("%s-sso-key-validity-days", configPrefix);
        this.checkIntervalAttr = String.format("%s-sso-check-interval-sec", configPrefix);
        this.keyLengthAttr = String.format("%s-sso-key-length", configPrefix);
        this.slackTimeAttr = String.format("%s-sso-key-slack-time-sec", configPrefix);
        this.algorithmAttr = String.format("%s-sso-key-algorithm", configPrefix);
        this.accessTokenValidityAttr = String.format("%s-access-token-validity-mins", configPrefix);
        this.refreshTokenValidityAttr = String.format("%s-refresh-token-validity-mins", configPrefix);
        this.clockSkewAttr = String.format("%s-clock-skew-seconds", configPrefix);

        KeyVaultOptions keyVaultOptions = new KeyVaultOptions(config.getKeyVaultName(), config.getKeyVaultFriendlyName(), config.getKeyStoreName());
        LdapKeyStoreService keyStoreService = new LdapKeyStoreService(tenantName, config.getConfigOu(), config.getLdapObjectClass(), config.getPublicKeyAttr());
        KeyPairOptions keyPairOptions = new KeyPairOptions(config.getKeyLength(), config.getKeyPairValidityDays(), config.getSlackTimeInSeconds(), config.getSignatureAlgorithm());
        this.keyPairGenerationService = new CommonKeyPairGenerationService(keyVaultOptions, keyStoreService, keyPairOptions);
    }

    private void keyRefreshLoop() {
        try {
            logger.info("Key refresh task started");
            while (running) {
                try {
                    // An override that does not parse as a number throws out of this call. That
                    // skips the remaining overrides and the refresh for this pass, and the catch
                    // below then waits and retries.
                    applyConfigOverrides();
                    keyPairGenerationService.refreshKeyPair();
                } catch (Exception e) {
                    logger.warn("Key refresh pass failed, retrying after the check interval:" + e);
                }
                // running is checked again under lock, so a stop made during the pass skips the
                // wait. A stop made after the check cannot lose its notify, because notifyRefresh
                // needs lock, which wait releases only once it is waiting.
                synchronized (lock) {
                    if (running) {
                        // Returns after the interval, on notify, or on a spurious wakeup. Each of
                        // these either starts the next pass early or, if running is now false,
                        // ends the loop.
                        lock.wait(checkIntervalMillis);
                    }
                }
            }
        } catch(Throwable e) {
            // A failure outside a single pass, such as an interrupted wait, ends the loop for
            // good. Nothing here restarts it.
            logger.warn("Key refresh task stopped running with problem:" + e);
        } finally {
            logger.info("Key refresh task stopped");
        }
    }

    /**
     * Order matters. Key length is checked against the algorithm in effect before applyAlgorithm
     * runs in this pass, and the refresh token bound uses the access token validity applied just
     * above it.
     */
    void applyConfigOverrides() {
        Map<String, String> nvps = fetchCommonConfig();
        if(nvps != null) {
            applyKeyValidity(nvps);
            applyCheckInterval(nvps);
            applyKeyLength(nvps);
            applySlackTime(nvps);
            applyAlgorithm(nvps);
            applyAccessTokenValidity(nvps);
            applyRefreshTokenValidity(nvps);
            applyClockSkew(nvps);
        }
    }

    private Map<String, String> fetchCommonConfig() {
        try {
            // Reads only configAttr from this fixed entry and turns its values into a name-value
            // map. Only an LDAP access failure is caught; it returns null, so the caller skips
            // every override.
            String commonDn = "CN=Common,OU=Global,OU=Properties";
            Attributes commonSsoConfigature = LdapUtil.getLocalAttributes(commonDn, new String[] { this.configAttr });
            return Util.processNameValuePairAttr(commonSsoConfigature, commonDn, this.configAttr, false);
        } catch (LdapAccessException e) {
            logger.error("Failed to fetch common config NVPs: " + e);
            return null;
        }
    }
    
    private void applyKeyValidity(Map<String, String> nvps) {
        String validity = nvps.get(this.validityDaysAttr);
        // Falls back to the shared vipa-ssl-cert-validity name only when the prefixed name is
        // absent.
        validity = validity == null ? nvps.get("vipa-ssl-cert-validity") : validity;
        if(validity != null) {
            int validityDays = Integer.parseInt(validity);
            if (validityDays < 1) {
                logger.warn("Override validity too small:" + validity);
                return;
            }
            // apply key validity setting
            if (jwtConfig.getKeyPairValidityDays() != validityDays) {
                jwtConfig.setKeyPairValidityDays(validityDays);
                keyPairGenerationService.setKeyPairLifeTimeInDay(validityDays);
                logger.info("KeyPairRefresh key validity period: " + validityDays + " days");
            }
        }
    }

    private void applyCheckInterval(Map<String, String> nvps) {
        String interval = nvps.get(this.checkIntervalAttr);
        // Falls back to vipa-ssl-check-interval only when the prefixed name is absent.
        interval = interval == null ? nvps.get("vipa-ssl-check-interval") : interval;
        if(interval != null) {
            int intervalInSec = Integer.parseInt(interval);
            // Values under 60 seconds are refused, so the wait interval never drops below one
            // minute and wait is never given 0.
            if (intervalInSec < 60) {
                logger.warn("Override check interval too small: " + intervalInSec);
                return;
            }
            // Multiplying by a long keeps large values from overflowing int; for example, 300 s
            // gives 300,000 ms. The new interval is used by the wait right after this pass.
            long intervalInMillis = intervalInSec * 1000L;
            // apply check interval
            if (checkIntervalMillis != intervalInMillis) {
                checkIntervalMillis = intervalInMillis;
                logger.info("KeyPairRefresh check interval: " + intervalInSec + "s");
            }
        }
    }

    private void applySlackTime(Map<String, String> nvps) {
        String slackTime = nvps.get(this.slackTimeAttr);
        if (slackTime != null) {
            int slackTimeInSec = Integer.parseInt(slackTime);
            // Accepted range is 3 to 3600 seconds inclusive.
            if (slackTimeInSec < 3) {
                logger.warn("Override slack time too small: " + slackTimeInSec + "seconds");
                return;
            }
            if (slackTimeInSec > 3600) {
                logger.warn("Override slack time too big: " + slackTimeInSec + "seconds");
                return;
            }
            // Only a changed value is pushed to both the config and the generation service, so a
            // repeated override logs nothing.
            if (jwtConfig.getSlackTimeInSeconds() != slackTimeInSec) {
                jwtConfig.setSlackTimeInSeconds(slackTimeInSec);
                keyPairGenerationService.setSlackTimeInSeconds(slackTimeInSec);
                logger.info("KeyPairRefresh key pair slack time: " + slackTimeInSec + "s");
            }
        }
    }

    private void applyAlgorithm(Map<String, String> nvps) {
        String algorithmText = nvps.get(this.algorithmAttr);
        if (algorithmText != null) {
            // A name fromLdapName cannot map (null) and a known algorithm outside the supported
            // set are both rejected.
            Algorithm algorithm = Algorithm.fromLdapName(algorithmText);
            if (algorithm == null || !supportedAlgorithms.contains(algorithm)) {
                logger.warn("Override algorithm is not supported: " + algorithmText);
                return;
            }
            if (!jwtConfig.getSignatureAlgorithm().equals(algorithm)) {
                jwtConfig.setSignatureAlgorithm(algorithm);
                keyPairGenerationService.setAlgorithm(algorithm);
                logger.info("KeyPairRefresh key pair algorithm: " + algorithm);
            }
        }
    }

    private void applyKeyLength(Map<String, String> nvps) {
        String keyLength = nvps.get(this.keyLengthAttr);
        if (keyLength != null) {
            int keyLengthInBit = Integer.parseInt(keyLength);
            // isValidKeyLength logs its own reason for a rejection.
            if (isValidKeyLength(keyLengthInBit) == false) {
                return;
            }
            if (jwtConfig.getKeyLength() != keyLengthInBit) {
                jwtConfig.setKeyLength(keyLengthInBit);
                keyPairGenerationService.setKeyLength(keyLengthInBit);
                logger.info("KeyPairRefresh key pair length: " + keyLengthInBit);
            }
        }
    }

    private void applyAccessTokenValidity(Map<String, String> nvps) {
        String validity = nvps.get(this.accessTokenValidityAttr);
        if (validity != null) {
            int accessTokenValidityMin = Integer.parseInt(validity);
            if (accessTokenValidityMin < 1) {
                logger.warn("Override token validity time too small: " + accessTokenValidityMin + "mins");
                return;
            }
            if (jwtConfig.getAccessTokenValidityTimeInMin() != accessTokenValidityMin) {
                jwtConfig.setAccessTokenValidityTimeInMin(accessTokenValidityMin);
                logger.info("access token validity time: " + accessTokenValidityMin + "mins");
            }
        }
    }

    private void applyRefreshTokenValidity(Map<String, String> nvps) {
        String validity = nvps.get(this.refreshTokenValidityAttr);
        if (validity != null) {
            int refreshTokenValidityTimeInMin = Integer.parseInt(validity);
            // The lower bound is the current access token validity, which may have been updated
            // earlier in this pass. An equal value is allowed, and there is no upper bound.
            if (refreshTokenValidityTimeInMin < jwtConfig.getAccessTokenValidityTimeInMin()){
                logger.warn("Override refresh token validity time couldn't be  smaller than access token validity time: " + refreshTokenValidityTimeInMin + "mins");
                return;
            }

            if(jwtConfig.getRefreshTokenValidityTimeInMin() != refreshTokenValidityTimeInMin) {
                jwtConfig.setRefreshTokenValidityTimeInMin(refreshTokenValidityTimeInMin);
                logger.info("KeyPairRefresh refresh token validity time: " + refreshTokenValidityTimeInMin + "mins");
            }
        }
    }

    private void applyClockSkew(Map<String, String> nvps) {
        String validity = nvps.get(this.clockSkewAttr);
        if (validity != null) {
            int clockSkewSec = Integer.parseInt(validity);

            if (clockSkewSec < 2 || clockSkewSec > 300) {
                logger.warn("Override clock skew out of range [2,300]: " + clockSkewSec + "s");
                return;
            }

            if(jwtConfig.getClockSkewSeconds() != clockSkewSec) {
                jwtConfig.setClockSkewSeconds(clockSkewSec);
                logger.info("clock skew tolerance: " + clockSkewSec + "s");
            }
        }
    }

    /**
     * Accepts lengths from the SslUtils RSA minimum up to 4096 bits that lie a whole number of
     * steps above that minimum. The step is 64 bits for RSA_SHA256RSA and 128 for RSA_SHA384RSA,
     * and any other current algorithm rejects every length. For example, minimum plus 192 passes
     * for RSA_SHA256RSA (3 × 64) but fails for RSA_SHA384RSA (192 % 128 = 64).
     */
    private boolean isValidKeyLength(int keyLengthInBit) {
        if (keyLengthInBit < SslUtils.getMinimumRsaKeyLengthBits()) {
            logger.warn("Override key length too small: " + keyLengthInBit);
            return false;
        }

        if (keyLengthInBit > 4096) {
            logger.warn("Override key length too big: " + keyLengthInBit);
            return false;
        }

        int keyMultiplier = 64;
        Algorithm algorithm = jwtConfig.getSignatureAlgorithm();
        if (algorithm.equals(Algorithm.RSA_SHA256RSA)) {
            keyMultiplier = 64;
        } else if(algorithm.equals(Algorithm.RSA_SHA384RSA)) {
            keyMultiplier = 128;
        } else {
            logger.warn("Algorithm is not supported: " + algorithm.name());
            return false;
        }

        // The minimum check above keeps this difference non-negative, so a non-zero remainder
        // means a length between steps.
        int mod = (keyLengthInBit - SslUtils.getMinimumRsaKeyLengthBits()) % keyMultiplier;
        if (mod != 0) {
            logger.warn("Override key length is not supported: " + keyLengthInBit);
            return false;
        }

        return true;
    }

    /**
     * Wakes one thread waiting on lock; in this class only the refresh loop waits on it.
     */
    private void notifyRefresh() {
        synchronized (lock) {
            lock.notify();
        }
    }

    private void stopRefresh() {
        running = false;
        notifyRefresh();
    }

    @Override
    public void rekeyStart() {
        // Blocks the caller while the loop runs. It returns only after rekeyStop, or after a
        // failure outside a single pass ends the loop.
        if (keyPairGenerationService != null) {
            keyRefreshLoop();
        }
    }

    @Override
    public void rekeyStop() {
        // Returns at once. The loop finishes any pass in progress before it sees the cleared flag
        // and exits.
        stopRefresh();
    }

}
