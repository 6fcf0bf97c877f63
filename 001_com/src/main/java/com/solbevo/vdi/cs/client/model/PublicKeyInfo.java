package com.solbevo.vdi.cs.client.model;

/**
 * Answer of the refresh-keys call: the public key of the remote server.
 */
public class PublicKeyInfo {
    private String publicKey;

    public PublicKeyInfo() {
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
