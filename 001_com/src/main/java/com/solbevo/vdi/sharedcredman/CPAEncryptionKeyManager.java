/*
 * Holds one process-wide AES key in a static field and uses it to seal data for API transport and
 * to wrap it for export. initEncryptionKey must run before the other calls: until it succeeds,
 * encryptSensitiveData returns null and wrapEncryptionKey throws. unwrapEncryptionKey does not use
 * the static key; it recovers a key from a wrapped string in the shared key-vault namespace.
 */
package com.solbevo.vdi.sharedcredman;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.MessageSecurityBase;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;

import javax.crypto.SecretKey;

public class CPAEncryptionKeyManager {
    private static final Logger log = Logger.getLogger(CPAEncryptionKeyManager.class);
    private static SecretKey cpaEncKey = null;

    /**
     * Each call generates a fresh 128-bit AES key and replaces the stored one. On failure the
     * error is logged and the previous key, null at first, stays in place.
     */
    public static void initEncryptionKey() {
        try {
            MessageSecurityBase messageSecurityBase = new MessageSecurityBase();
            cpaEncKey = messageSecurityBase.makeSecretKey(128, MessageSecurityBase.KeyAlgorithm.AES);
        } catch (MessageSecurityException e) {
            log.error("Failed to generate CPA encryption key. {}", e.getMessage());
            log.debug("Failed to generate CPA encryption key.", e);
        }
    }

    /**
     * Returns null for null input, a missing key, or when sealing fails, so callers cannot tell
     * these apart.
     */
    public static String encryptSensitiveData(String data) {
        if (data == null || cpaEncKey == null) {
            return null;
        }

        DestroyableString dataBytes = null, encBytes = null, keyBytes = null;
        String cipherString = null;
        try {
            dataBytes = DestroyableString.fromCipherString(data, true);
            keyBytes = DestroyableString.from(cpaEncKey.getEncoded());
            encBytes = SecurityManagerUtil.sealForApiTransport(dataBytes, keyBytes);
            cipherString = encBytes.getCipherString();
        } catch (SecurityManagerException e) {
            log.error("Failed to encrypt VIPA data.  Message: " + e.getMessage());
            log.debug("Failed to encrypt VIPA data.", e);
        } finally {
            // All three buffers are destroyed whether sealing succeeded or not; cipherString is a
            // separate String, so it is still valid after the destroy calls.
            if (dataBytes != null) {
                dataBytes.destroy();
            }
            if (encBytes != null) {
                encBytes.destroy();
            }
            if (keyBytes != null) {
                keyBytes.destroy();
            }
        }

        return cipherString;
    }

    public static String wrapEncryptionKey(String pubKey, String pubKeySign, String pubKeyName, int pubKeyGen) throws SharedCredException {
        if (cpaEncKey != null) {
            try {
                // The key name passed to the wrap call is CPA with the caller-supplied generation.
                // A SecurityManagerException is turned into a SharedCredException carrying its
                // message.
                KeyName unwrapKey = new KeyName("CPA");
                unwrapKey.setGen(pubKeyGen);
                return SecurityManagerUtil.wrapEncryptionKey(cpaEncKey, pubKey, pubKeySign, pubKeyName,
                        "ExportEx_DataToSign", KeyVaultTransform.HashAlgorithmName.SHA256, unwrapKey);
            } catch (SecurityManagerException e) {
                throw new SharedCredException("Failed to wrap encryption key. Message: {}" + e.getMessage());
            }
        } else {
            throw new SharedCredException("Missing CPA encryption key.");
        }
    }

    /**
     * The returned DestroyableString holds raw key bytes and is not destroyed here, so disposing
     * of it falls to the caller.
     */
    public static DestroyableString unwrapEncryptionKey(String wrappedEncKey) throws SharedCredException {
        try {
            SecretKey unwrappedEncKey = SecurityManagerUtil.unwrapEncryptionKey(wrappedEncKey,
                    KeyVault.NameSpace.SHARED);
            return DestroyableString.from(unwrappedEncKey.getEncoded());
        } catch (SecurityManagerException e) {
            throw new SharedCredException("Failed to unwrap wrapped encryption key. Message: " + e.getMessage());
        }
    }
}
