package com.jaldetro.directory.config;

/**
 * Supplies global configuration values by key.
 */
public interface AdGlobalConfigCallback {

    /**
     * Returns the configured value for the key, or defaultValue when it is not set.
     */
    String getValue(String key, String defaultValue);
}
