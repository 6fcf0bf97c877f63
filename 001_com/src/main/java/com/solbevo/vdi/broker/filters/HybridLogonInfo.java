package com.solbevo.vdi.broker.filters;

import org.apache.commons.lang3.StringUtils;

/**
 * Hybrid logon settings of one unauthenticated-access user (pae-HybridLogonConfig,
 * pae-HybridLogonPassword): with them, the anonymous session logs on to the desktop as a real
 * account, by password or by True SSO.
 */
public class HybridLogonInfo {

    /**
     * How a session of an unauthenticated-access user logs on to the desktop.
     */
    public enum HybridLogonMode {
        Password,
        TrueSSO,
        Disabled
    }

    private final String upn;
    private final String config;
    private final String password;

    public HybridLogonInfo(String upn, String config, String password) {
        this.upn = upn;
        this.config = config;
        this.password = password;
    }

    public String getUpn() {
        return upn;
    }

    public String getConfig() {
        return config;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return whether hybrid logon is configured for the user
     */
    public boolean isConfigured() {
        return StringUtils.isNotBlank(config) || StringUtils.isNotBlank(password);
    }
}
