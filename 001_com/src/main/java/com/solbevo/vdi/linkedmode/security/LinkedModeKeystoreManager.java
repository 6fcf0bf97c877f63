package com.solbevo.vdi.linkedmode.security;

import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultKeyStoreParams;

import java.security.KeyStore;

/**
 * Names the key vault entry whose key and certificate VIPA connections present: the pod's linked
 * mode identity certificate, kept by LinkedModeCertificateGeneration, whose thumbprints the other
 * pods check. The entry is read again on every access, so a renewed certificate is used at once.
 */
public class LinkedModeKeystoreManager implements KeyStore.LoadStoreParameter, KeyVaultKeyStoreParams {

    private static final String FRIENDLY_NAME = LinkedModeCertificateGeneration.FRIENDLY_NAME;
    private static final String KEYSTORE = "Solbevo Horizon Certificates";

    public LinkedModeKeystoreManager() {
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return this;
    }

    @Override
    public String getEntryName() {
        return FRIENDLY_NAME;
    }

    @Override
    public String getCallerName() {
        return "LinkedModeKeystoreManager";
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
