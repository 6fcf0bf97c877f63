package com.solbevo.vdi.cs.client.model;

/**
 * Answer of the key agreement: the server's public key, the scheme it chose, its proof of the shared key and the reference the login must quote.
 */
public class ServerKeyDerivationInfo {
    private String clientReferenceId;
    private byte[] publicKey;
    private String scheme;
    private byte[] proof;

    public ServerKeyDerivationInfo() {
    }

    public String getClientReferenceId() {
        return clientReferenceId;
    }

    public void setClientReferenceId(String clientReferenceId) {
        this.clientReferenceId = clientReferenceId;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public byte[] getProof() {
        return proof;
    }

    public void setProof(byte[] proof) {
        this.proof = proof;
    }
}
