package com.solbevo.vdi.messagesecurity.swiftmq;

import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultKeyStoreParams;

import java.security.KeyStore;

/**
 * Parameters loading a "KeyVault" key store with the message bus certificate of one role of this
 * server (e.g. "MQRouter", "Tunnel"): the certificate of that friendly name in the server's
 * certificate store. The certificate rolls over, so the key store reads it afresh on each use.
 */
public class SwiftMQKeystoreManager implements KeyStore.LoadStoreParameter, KeyVaultKeyStoreParams {

    private static final String KEYSTORE = "Solbevo Horizon Certificates";

    private final String friendlyName;

    public SwiftMQKeystoreManager(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return this;
    }

    @Override
    public String getEntryName() {
        return friendlyName;
    }

    @Override
    public String getCallerName() {
        return "SwiftMQKeystoreManager";
    }

    @Override
    public String getContainerName() {
        return KEYSTORE;
    }

    @Override
    public KeyVault.ChainSelectionMode getSelectionMode() {
        return KeyVault.ChainSelectionMode.EarliestStart;
    }

    @Override
    public boolean isDynamic() {
        return true;
    }
}
