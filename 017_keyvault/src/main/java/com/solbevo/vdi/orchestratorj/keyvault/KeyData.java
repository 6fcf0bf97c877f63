package com.solbevo.vdi.orchestratorj.keyvault;

import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bytes of a symmetric key the vault handed out ({@link KeyVault#addKeyWithExport}). Closing
 * it overwrites the bytes, so a key is used inside try-with-resources and does not linger.
 */
public class KeyData implements AutoCloseable {

    private final byte[] key;
    private final String algorithm;

    public KeyData(final byte[] key, final String algorithm) {
        this.key = key.clone();
        this.algorithm = algorithm;
    }

    /**
     * @return the key; its encoding is a copy of the bytes
     */
    public SecretKey getKey() {
        return new SecretKeySpec(key, algorithm);
    }

    @Override
    public void close() {
        Arrays.fill(key, (byte) 0);
    }
}
