package net.calvero.pae.security.crypto;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Holds the single-generation SSO key. The key is created at random when the process first needs
 * it and stays the same for the life of the process.
 */
class StaticKeyStore implements KeyStore {

    private static final int KEY_BYTES = 32;

    private static char[] staticKey;

    @Override
    public boolean populateKey(final Key key) {
        if (key.value == null) {
            key.value = staticKey().clone();
        }
        return true;
    }

    private static synchronized char[] staticKey() {
        if (staticKey == null) {
            final byte[] bytes = new byte[KEY_BYTES];
            new SecureRandom().nextBytes(bytes);
            staticKey = Base64.getEncoder().encodeToString(bytes).toCharArray();
        }
        return staticKey;
    }
}
