/*
 * Supplies the fixed parameters used to load the KeyVault keystore: the container name, the entry
 * name, a caller name, earliest-start chain selection and a non-dynamic flag. The same object also
 * serves as its own protection parameter, so one instance describes the whole load.
 */
package com.solbevo.vdi.servercommon.certificate;

import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultKeyStoreParams;

import java.security.KeyStore;

/**
 * Implementation of {@link KeyStore.LoadStoreParameter}
 */
public class VdmExtKeystoreManager implements KeyStore.LoadStoreParameter, KeyVaultKeyStoreParams {

    /**
     * Entry name returned by getEntryName; KEYSTORE below is the container it is looked up in.
     */
    private static final String  FRIENDLY_NAME = "vdm.ext";
    private static final String  KEYSTORE      = "Solbevo Horizon Certificates";

    public VdmExtKeystoreManager() {
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        // Returning this means the keystore receives the same object as both load parameter and
        // protection parameter.
        return this;
    }

    @Override
    public String getEntryName() {
        return FRIENDLY_NAME;
    }

    @Override
    public String getCallerName() {
        return "VdmExtKeystoreManager";
    }

    @Override
    public String getContainerName() {
        return KEYSTORE;
    }

    @Override
    public KeyVault.ChainSelectionMode getSelectionMode() {
        // We will use the key with the earliest start
        return KeyVault.ChainSelectionMode.EarliestStart;
    }

    @Override
    public boolean isDynamic() {
        return false;
    }

}
