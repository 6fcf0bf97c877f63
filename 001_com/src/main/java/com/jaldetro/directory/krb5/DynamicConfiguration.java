package com.jaldetro.directory.krb5;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * A JAAS configuration with one named set of entries built in code rather than read from a file.
 */
public class DynamicConfiguration extends Configuration {

    private final String name;
    private final AppConfigurationEntry[] entries;

    public DynamicConfiguration(String name, AppConfigurationEntry[] entries) {
        this.name = name;
        this.entries = entries;
    }

    /**
     * Null for any other name, as JAAS expects for an unknown application.
     */
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
        return name.equals(appName) ? entries.clone() : null;
    }
}
