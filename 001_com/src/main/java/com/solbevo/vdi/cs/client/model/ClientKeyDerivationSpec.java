/*
 * A plain data holder with a no-argument constructor and a getter and setter per field. The
 * getters return the stored arrays and set themselves, not copies, so a caller that changes them
 * changes this request.
 */
package com.solbevo.vdi.cs.client.model;

import java.util.Set;

/**
 * Request of the key agreement: the client's identifier, public key and nonce and the schemes it supports.
 */
public class ClientKeyDerivationSpec {
    private byte[] identifier;
    private byte[] publicKey;
    private byte[] nonce;
    /**
     * Null until setSupportedSchemes is called. The set is kept as given, so later changes made by
     * the caller show through.
     */
    private Set<String> supportedSchemes;

    public ClientKeyDerivationSpec() {
    }

    public byte[] getIdentifier() {
        return identifier;
    }

    public void setIdentifier(byte[] identifier) {
        this.identifier = identifier;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public Set<String> getSupportedSchemes() {
        return supportedSchemes;
    }

    public void setSupportedSchemes(Set<String> supportedSchemes) {
        this.supportedSchemes = supportedSchemes;
    }
}
