package net.calvero.pae.security.crypto;

/**
 * One encryption scheme. Cipher texts and data references are text without the key tag, which
 * the SecurityManager adds and removes.
 */
public interface EncryptionSystem {

    /**
     * @return the cipher text as UTF-8 bytes, or null when encryption failed
     */
    byte[] encrypt(Key key, byte[] plainText);

    /**
     * @return the plain text, or null when the cipher text cannot be decrypted with this key
     */
    byte[] decrypt(Key key, String cipherText);

    /**
     * Protects data and returns the reference text through which getData gives it back.
     */
    String putData(Key key, byte[] data);

    byte[] getData(Key key, String reference);
}
