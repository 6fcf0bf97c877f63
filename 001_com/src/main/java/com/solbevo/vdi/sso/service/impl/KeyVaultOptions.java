/*
 * Immutable holder for the three names that identify the key vault and key store.
 */
package com.solbevo.vdi.sso.service.impl;

public class KeyVaultOptions {

    public final String keyVaultName;

    public final String keyVaultFriendlyName;

    public final String keyStoreName;

    public KeyVaultOptions(String keyVaultName, String keyVaultFriendlyName, String keyStoreName) {
        this.keyVaultName = keyVaultName;
        this.keyVaultFriendlyName = keyVaultFriendlyName;
        this.keyStoreName = keyStoreName;
    }
}
