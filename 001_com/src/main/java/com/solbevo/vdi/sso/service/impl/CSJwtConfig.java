/*
 * Holds a shared config built once at class load with the same store names and five-minute access
 * tokens as the AVM config.
 */
package com.solbevo.vdi.sso.service.impl;

public class CSJwtConfig {
    private static final CommonJwtConfig commonJwtConfig;
    public static final int ACCESS_TOKEN_VALIDITY_TIME_IN_MIN = 5;

    static {
        commonJwtConfig = new CommonJwtConfig();
        commonJwtConfig.setKeyStoreName("Solbevo Horizon Certificates");
        commonJwtConfig.setKeyVaultFriendlyName("vdm.ec");
        commonJwtConfig.setAccessTokenValidityTimeInMin(ACCESS_TOKEN_VALIDITY_TIME_IN_MIN);
    }

    public static CommonJwtConfig getCommonJwtConfig() {
        return commonJwtConfig;
    }

    /**
     * Private, so callers reach the config only through the static accessor.
     */
    private CSJwtConfig() {
    }
}
