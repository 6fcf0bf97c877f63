package com.solbevo.vdi.servercommon.util;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyData;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;

public class EncryptionUtils {
    private static final Logger log = Logger.getLogger(EncryptionUtils.class);

    private final KeyVault kv = new NativeKeyVault();

    /**
     * This method first generates an AES key and uses it to encrypt the data.
     * The AES key is then wrapped in using the keyName and the encrypted data and the wrapped key
     * are returned.
     *
     * @param aesKeyName Name of the AES key that will be generated
     * @param dataToEncrypt Data to be encrypted
     * @param encKeyName Name of the key used to wrap the AES key
     * @param useLegacyPairing Indicates if legacy pairing is active
     * @return Encrypted data and wrapped key
     * @throws KeyVaultException If the KeyVault operation fails
     * @throws SecurityManagerException If the data encryption fails
     */
    public Credential encryptCredentials(String aesKeyName, String dataToEncrypt, String encKeyName, boolean useLegacyPairing)
            throws KeyVaultException, SecurityManagerException {
        final String encryptedPwd;
        final byte[] wrappedKey;
        try {
            // Creates an exportable 256-bit AES key under aesKeyName; the legacy flag picks which
            // variant. All four resources are closed before the key is wrapped.
            try (KeyData keyData = (useLegacyPairing)
                    ? kv.addKeyWithExportLegacy(256,  aesKeyName) : kv.addKeyWithExport(256,  aesKeyName);
                 DestroyableString key = DestroyableString.from(keyData.getKey().getEncoded());
                 DestroyableString dataBytes = DestroyableString.fromCipherString(dataToEncrypt, true);
                 DestroyableString sealedPassword = SecurityManagerUtil.sealForApiTransport(dataBytes, key)
            ) {
                encryptedPwd = sealedPassword.getCipherString();
            }

            // The wrapping key is addressed at generation 1 of encKeyName.
            KeyName keyName = new KeyName(encKeyName);
            keyName.setGen(1);
            // Exports the AES key wrapped with RSA under that key.
            wrappedKey = kv.getKey(aesKeyName, keyName,
                    new KeyVaultTransform(KeyVaultTransform.EncryptionName.RSA, null, null));
        } finally {
            // The AES key is removed whether or not encryption succeeded. A failed removal is only
            // logged and never replaces the result or a pending exception.
            try {
                kv.removeKey(aesKeyName);
            } catch (KeyVaultException e) {
                log.warn("Unable to remove AES key belonging to mac Address : {}", e.getMessage());
            }
        }
        return new Credential(encryptedPwd, wrappedKey);
    }
}
