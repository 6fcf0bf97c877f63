/*
 * Holds a public key, or a request for one, tied to a KeyName, and writes it into a PropertyBag.
 * The two-argument constructor marks a supplied key as trusted. The message constructor stores a
 * digest of the message to be signed and leaves the key unset, so isRequest is true. The
 * five-argument form adds a key and its signature as proof. The package-private applyResponse
 * fills the raw blob and decoded key from a binary response.
 */
package com.solbevo.vdi.orchestratorj.keyvault;

import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.binaryResp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public class PublicKeyWithProof {

    private KeyName keyName;
    private byte[] key;
    private byte[] blob;
    private byte[] proof;
    private byte[] data;
    private KeyVaultTransform.HashAlgorithmName algo;
    private boolean trusted;

    public PublicKeyWithProof(byte[] key, KeyName keyName) throws IllegalArgumentException {
        if (key == null || keyName == null) throw new IllegalArgumentException("Missing parameter");
        this.key = key;
        this.keyName = keyName;
        trusted = true;
    }

    /**
     * data holds the digest of the message's UTF-8 bytes; trusted stays false.
     */
    public PublicKeyWithProof(KeyName keyName, String message, KeyVaultTransform.HashAlgorithmName algo)
    throws IllegalArgumentException, NoSuchAlgorithmException {
        if (keyName == null || message == null || algo == null) throw new IllegalArgumentException("Missing parameter");
        this.keyName = keyName;
        this.algo = algo;
        this.data = digest(message, algo);
    }

    /**
     * Delegates first, so the digest is computed, and a missing name, message or algorithm is
     * reported, before the key and signature are checked.
     */
    public PublicKeyWithProof(byte[] key, byte[] signature, KeyName keyName, String message, KeyVaultTransform.HashAlgorithmName algo)
    throws IllegalArgumentException, NoSuchAlgorithmException {
        this(keyName, message, algo);
        if (key == null || signature == null) throw new IllegalArgumentException("Missing key or proof");
        this.key = key;
        this.proof = signature;
    }

    /**
     * The name is always written. A trusted key adds only the flag; otherwise each non-null proof
     * and data is added, plus a nested transform bag whose XF_ALGID is the hash constant name,
     * e.g. "SHA256".
     */
    public void addToBag(PropertyBag bag) throws IllegalArgumentException {
        if (bag == null) throw new IllegalArgumentException("Missing bag");
        bag.add("name", this.keyName.getFullName());
        if (trusted) {
            bag.addBool("trusted", Boolean.TRUE);
        } else {
            if (proof != null) {
                bag.addBinary("binDataSigned", proof);
            }
            if (data != null) {
                bag.addBinary("binDataToSign", data);
            }
            if (algo != null) {
                PropertyBag transform = new PropertyBag();
                transform.add("XF_ALGID", algo.name());
                bag.addBag("transform", transform);
            }
        }
    }

    public byte[] getKey() throws KeyVaultException {
        if (key == null) throw new KeyVaultException("Unset");
        return key;
    }

    public byte[] getBlob() throws KeyVaultException {
        if (blob == null) throw new KeyVaultException("Unset");
        return blob;
    }

    public KeyName getName() {
        return keyName;
    }

    public byte[] getProof() {
        return proof;
    }

    public byte[] getData() {
        return data;
    }

    public KeyVaultTransform.HashAlgorithmName getAlgo() {
        return algo;
    }

    public boolean isRequest() {
        return key == null;
    }

    public boolean isTrusted() {
        // Also true for a key with no proof, e.g. a request object after applyResponse, even
        // though addToBag still writes that object's untrusted fields.
        return trusted || ((key != null) && (proof == null));
    }

    ByteBuffer toByteBuffer() {
        return (key != null) ? KeyVaultBinaryUtils.getDirectByteBuffer(key) : null;
    }

    void applyResponse(binaryResp resp) {
        // The blob is assigned before decoding, so it survives a NoSuchAlgorithmException; the key
        // is replaced only when decoding succeeds.
        try {
            blob = resp.getByteArray();
            PublicKey publicKey = publicKeyFrom(resp.getByteBuffer());
            if (publicKey != null) key = publicKey.getEncoded();
        } catch (NoSuchAlgorithmException ignore) {
            // the key stays unset if it cannot be decoded
        }
    }

    void setProof(byte[] proof) throws KeyVaultException {
        this.proof = proof;
    }


    /**
     * Resolves the hash through DigestAlgorithmName.fromHash and hashes the UTF-8 bytes; an
     * algorithm string that MessageDigest does not know throws NoSuchAlgorithmException.
     */
    private static byte[] digest(String message, KeyVaultTransform.HashAlgorithmName name) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(KeyVaultTransform.DigestAlgorithmName.fromHash(name).name()).digest(message.getBytes(StandardCharsets.UTF_8));
    }

    private static PublicKey publicKeyFrom(ByteBuffer envelope) throws NoSuchAlgorithmException {
        return envelope != null ? KeyVaultBinaryUtils.bytesToPublicKey(envelope) : null;
    }
}
