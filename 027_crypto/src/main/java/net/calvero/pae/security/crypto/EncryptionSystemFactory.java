package net.calvero.pae.security.crypto;

/**
 * Finds the encryption scheme of a key type. AES, ASKS (session keys), SMSS (node master secret)
 * and the default type (empty) use AES-GCM; TDES and DES use their block ciphers in CBC mode.
 */
public final class EncryptionSystemFactory {

    private static final EncryptionSystem AES = new CipherEncryptionSystem("AES", "AES/GCM/NoPadding", 32, 12);
    private static final EncryptionSystem TDES = new CipherEncryptionSystem("DESede", "DESede/CBC/PKCS5Padding", 24, 8);
    private static final EncryptionSystem DES = new CipherEncryptionSystem("DES", "DES/CBC/PKCS5Padding", 8, 8);

    private EncryptionSystemFactory() {
    }

    /**
     * @return the scheme of the type (ignoring case), or null for an unknown type
     */
    public static EncryptionSystem GetEncryptionSystem(final String type) {
        if (type == null || type.isEmpty()) {
            return AES;
        }
        switch (type.toUpperCase()) {
            case SecurityManager.AES_KEY:
            case SecurityManager.ASKS_KEY:
            case SecurityManager.SMSS_KEY:
                return AES;
            case SecurityManager.TRIPLEDES_KEY:
                return TDES;
            case SecurityManager.DES_KEY:
                return DES;
            default:
                return null;
        }
    }
}
