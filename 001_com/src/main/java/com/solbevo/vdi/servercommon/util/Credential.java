package com.solbevo.vdi.servercommon.util;

/**
 * An encrypted credential with its corresponding wrapped key
 */
public class Credential {

    private final String encPassword;
    private final byte[] wrappedKey;

    /**
     * Constructor
     * @param encPassword encrypted password
     * @param wrappedKey wrapped key
     */
    public Credential(String encPassword, byte[] wrappedKey) {
        this.encPassword = encPassword;
        // The array is stored by reference, so changes the caller makes later show through
        // getWrappedKey.
        this.wrappedKey = wrappedKey;
    }

    /**
     * @return encrypted password
     */
    public String getEncPassword() {
        return encPassword;
    }

    /**
     * @return wrapped key
     */
    public byte[] getWrappedKey() {
        return wrappedKey;
    }
}
