/*
 * A process-wide store, reached through GetInstance, that creates generation 1 of the master
 * secret from 32 random bytes in Base64 form on the first populateKey call and hands out copies of
 * the stored secret for the generation a key asks for.
 */
package net.calvero.pae.security.crypto;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the generations of this node's master secret. Generation 1 is created at random on first
 * use; a request for generation 0 gets the latest generation.
 */
class SMSSKeyStore implements KeyStore {

    private static final int KEY_BYTES = 32;

    private static SMSSKeyStore instance;

    private final Map<Integer, char[]> secrets = new HashMap<>();
    private int latest;

    private SMSSKeyStore() {
    }

    static synchronized SMSSKeyStore GetInstance() {
        if (instance == null) {
            instance = new SMSSKeyStore();
        }
        return instance;
    }

    @Override
    public synchronized boolean populateKey(final Key key) {
        // A latest of 0 means no secret exists yet; this class only ever sets latest to 1, so a
        // key asking for generation 2 or more gets false.
        if (latest == 0) {
            final byte[] bytes = new byte[KEY_BYTES];
            new SecureRandom().nextBytes(bytes);
            latest = 1;
            secrets.put(latest, Base64.getEncoder().encodeToString(bytes).toCharArray());
        }
        if (key.generation == 0) {
            key.generation = latest;
        }
        final char[] secret = secrets.get(key.generation);
        if (secret == null) {
            return false;
        }
        if (key.value == null) {
            // A clone, so a caller that wipes its key material leaves the stored secret intact.
            key.value = secret.clone();
        }
        return true;
    }
}
