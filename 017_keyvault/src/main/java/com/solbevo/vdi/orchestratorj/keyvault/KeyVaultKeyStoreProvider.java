package com.solbevo.vdi.orchestratorj.keyvault;

import java.security.Provider;

/**
 * JCA provider that offers the key vault as a KeyStore of type {@link KeyVaultKeyStore#NAME}, and
 * a KeyManagerFactory of the same type over such a key store.
 */
public class KeyVaultKeyStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public KeyVaultKeyStoreProvider() {
        super("KeyVaultKeyStoreProvider", "1.0", "Key vault KeyStore provider");
        put("KeyStore." + KeyVaultKeyStore.NAME, KeyVaultKeyStore.class.getName());
        put("KeyManagerFactory." + KeyVaultKeyStore.NAME, KeyVaultKeyManagerFactory.class.getName());
    }
}
