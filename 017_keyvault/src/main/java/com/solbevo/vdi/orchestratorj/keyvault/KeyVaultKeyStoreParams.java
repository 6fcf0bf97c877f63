package com.solbevo.vdi.orchestratorj.keyvault;

import java.security.KeyStore;

/**
 * Tells a {@link KeyVaultKeyStore} which certificate entry to serve: the entry (friendly) name,
 * the certificate store that holds it, how to choose among several chains, and who is asking.
 * With isDynamic() true the values are read again on every access instead of once.
 */
public interface KeyVaultKeyStoreParams extends KeyStore.ProtectionParameter {

    String getEntryName();

    String getCallerName();

    String getContainerName();

    KeyVault.ChainSelectionMode getSelectionMode();

    boolean isDynamic();
}
