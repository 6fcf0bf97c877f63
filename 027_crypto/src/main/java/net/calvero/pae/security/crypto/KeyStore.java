package net.calvero.pae.security.crypto;

/**
 * A source of key material for named keys.
 */
interface KeyStore {

    /**
     * Supplies the key material of the key's name and generation (0 means the latest generation,
     * which is then written into the key). Key material already set by the caller is kept.
     *
     * @return false when the store holds no such key
     */
    boolean populateKey(Key key);
}
