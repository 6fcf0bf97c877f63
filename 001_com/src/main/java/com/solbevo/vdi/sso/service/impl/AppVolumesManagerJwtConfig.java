/*
 * Builds a shared config once at class load that names the key store and the key vault friendly
 * name and shortens access tokens.
 */
package com.solbevo.vdi.sso.service.impl;

/**
 * Look up CommonJwtConfig to retrieve the expected value of config parameters.
 */
public class AppVolumesManagerJwtConfig {
    private static final CommonJwtConfig commonJwtConfig;
    public static final int AVM_ACCESS_TOKEN_VALIDITY_TIME_IN_MIN = 5;

    static {
        commonJwtConfig = new CommonJwtConfig();
        commonJwtConfig.setKeyStoreName("Solbevo Horizon Certificates");
        commonJwtConfig.setKeyVaultFriendlyName("vdm.ec");
        // Five minutes replaces the 30-minute default; all other values stay at the defaults.
        commonJwtConfig.setAccessTokenValidityTimeInMin(AVM_ACCESS_TOKEN_VALIDITY_TIME_IN_MIN);
    }

    public static CommonJwtConfig getCommonJwtConfig() {
        return commonJwtConfig;
    }

    public static String getJwtSubject(){
        return "HzeAvmIntegration";
    }
}
