package com.solbevo.vdi.orchestratorj.keyvault;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import com.solbevo.vdi.commonutils.Signature;

/**
 * The key vault: named keys and key pairs, protected data, random data and the certificates of
 * the local certificate stores. The program's implementation is {@link NativeKeyVault}.
 */
public interface KeyVault {

    /**
     * How one certificate chain is chosen when several certificates carry the friendly name.
     */
    enum ChainSelectionMode {
        FirstValid, LatestExpiry, EarliestStart
    }

    /**
     * Signature algorithm of a generated self-signed certificate.
     */
    enum SignatureAlgorithm {
        RSA_SHA1RSA, RSA_SHA256RSA, RSA_SHA384RSA, RSA_SHA512RSA
    }

    /**
     * Name space of a key; a key without one is local to this machine.
     */
    enum NameSpace {
        SHARED
    }

    /**
     * Hash algorithm used with a vault key.
     */
    enum HashAlgorithm {
        SHA384
    }

    int addContext(int length, String name) throws KeyVaultException;

    int addKey(int length, String name) throws KeyVaultException;

    int addKey(int length, String name, String master, boolean persist) throws KeyVaultException;

    int addKeyPair(int length, String name) throws KeyVaultException;

    int addKeyPair(int length, String name, String master, boolean persist) throws KeyVaultException;

    int addMaster(String name);

    Certificate addSelfSignedCertificate(String name, int keyLength, int lifetime, String friendlyName)
            throws KeyVaultException;

    Certificate addSelfSignedCertificate(String name, int keyLength, int lifetime, String friendlyName,
            String storeName) throws KeyVaultException;

    Certificate addSelfSignedCertificate(String name, SignatureAlgorithm signatureAlgorithm, int keyLength,
            int lifetime, String friendlyName, String storeName, boolean overwriteExisting) throws KeyVaultException;

    int clear();

    byte[] decipher(KeyName keyname, byte[] data) throws KeyVaultException;

    byte[] decipher(KeyName keyname, KeyVaultTransform transform, byte[] data) throws KeyVaultException;

    int deriveKey(String name, String master, String context) throws KeyVaultException;

    byte[] encipher(String keyname, byte[] data) throws KeyVaultException;

    byte[] encipher(String keyname, KeyVaultTransform transform, byte[] data) throws KeyVaultException;

    boolean exists(KeyName keyname);

    void finish();

    Certificate[] getCertificateChain(String friendlyName) throws KeyVaultException;

    Certificate[] getCertificateChain(String friendlyName, String storeName) throws KeyVaultException;

    Certificate[] getCertificateChain(String friendlyName, String storeName, ChainSelectionMode mode)
            throws KeyVaultException;

    CertificateStoreCounts getCertificateCounts(String friendlyName) throws KeyVaultException;

    CertificateStoreCounts getCertificateCounts(String friendlyName, String storeName) throws KeyVaultException;

    @Deprecated
    PrivateKey getCertificateKey(String friendlyName)
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;

    @Deprecated
    PrivateKey getCertificateKey(String friendlyName, String storeName)
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;

    @Deprecated
    PrivateKey getCertificateKey(X500Principal issuer, BigInteger serialNumber, String storeName)
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;

    PrivateKey getCertificateKey(X509Certificate certificate)
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;

    PrivateKey getCertificateKey(X509Certificate certificate, String storeName)
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;

    byte[] getData(KeyName keyname, boolean decipher) throws KeyVaultException;

    byte[] getRandom(int numBytes) throws KeyVaultException;

    byte[] getRandom(int numBytes, String algorithm) throws KeyVaultException;

    void getRandom(byte[] seed) throws KeyVaultException;

    void getRandom(byte[] seed, String algorithm) throws KeyVaultException;

    void setRandomSeed(byte[] seed) throws KeyVaultException;

    void setRandomSeed(byte[] seed, String algorithm) throws KeyVaultException;

    boolean init(boolean rekey);

    int latest(String name);

    String[] list(String name);

    Map<String, String> info(KeyName keyname) throws Exception;

    int putData(byte[] data, String name, String opKey) throws KeyVaultException;

    int putData(byte[] data, String name, String opKey, KeyVaultTransform transform) throws KeyVaultException;

    int removeData(String name);

    int removeKey(String name) throws KeyVaultException;

    Certificate[] getEndEntityCertificates(String friendlyName) throws KeyVaultException;

    Certificate[] getEndEntityCertificates(String friendlyName, String storeName) throws KeyVaultException;

    void purgeInvalidCertificates(String friendlyName, String storeName) throws KeyVaultException;

    void purgeInvalidCertificates(String friendlyName, String storeName, int advanceDays) throws KeyVaultException;

    void removeCertificate(X500Principal issuer, BigInteger serialNumber, String storeName) throws KeyVaultException;

    void setFriendlyName(X500Principal issuer, BigInteger serialNumber, String storeName, String newFriendlyName)
            throws KeyVaultException;

    CertificateValidationResults validateCertificateChain(X509Certificate[] chain, String subject)
            throws KeyVaultException;

    // ---- keys

    int addKeyPair(int length, String name, String master) throws KeyVaultException;

    /**
     * Adds a symmetric key whose bytes are also handed back, for sealing data outside the vault.
     */
    KeyData addKeyWithExport(int length, String name) throws KeyVaultException;

    /**
     * As {@link #addKeyWithExport}, for peers that still use the legacy pairing.
     */
    KeyData addKeyWithExportLegacy(int length, String name) throws KeyVaultException;

    /**
     * @return the key named name, wrapped (enciphered) with wrappingKey through transform
     */
    byte[] getKey(String name, KeyName wrappingKey, KeyVaultTransform transform) throws KeyVaultException;

    /**
     * Stores a key blob as {@link #getKey} returns it.
     *
     * @return true if the key was stored
     */
    boolean putKey(byte[] keyBlob, boolean overwrite) throws KeyVaultException;

    /**
     * Stores a peer's public key once its proof checks out.
     *
     * @return the generation stored
     */
    int putPublic(PublicKeyWithProof publicKeyWithProof) throws KeyVaultException;

    PublicKey getPublicKey(KeyName keyname) throws KeyVaultException, NoSuchAlgorithmException;

    /**
     * @return the identifier of the key's current generation within context
     */
    String id(KeyName keyname, String context) throws KeyVaultException;

    /**
     * @return the latest generation of the key, 0 if there is none
     */
    int latest(KeyName keyname) throws KeyVaultException;

    byte[] decipher(KeyName keyname, byte[] data, KeyVaultTransform transform) throws KeyVaultException;

    // ---- certificates

    Certificate addSelfSignedCertificate(String name, Signature.Algorithm signatureAlgorithm, int keyLength,
            int lifetime, String friendlyName, String storeName, boolean overwriteExisting) throws KeyVaultException;

    /**
     * @return the certificate's private key; with export, one that can be used outside the vault
     */
    PrivateKey getCertificateKey(X509Certificate certificate, String storeName, boolean export)
            throws UnrecoverableKeyException, KeyVaultException, NoSuchAlgorithmException;

    /**
     * @return the end-entity certificates with the friendly name whose subject (common name or
     *         DNS alternative name) is subjectName and that allow every usage in intendedUse; a
     *         null subjectName or intendedUse does not filter
     */
    Certificate[] getEndEntityCertificates(String friendlyName, String storeName, String subjectName,
            String[] intendedUse) throws KeyVaultException;

    /**
     * As {@link #getCertificateChain(String, String, ChainSelectionMode)}, for a chain whose
     * end-entity certificate matches subjectName and intendedUse as in
     * {@link #getEndEntityCertificates(String, String, String, String[])}.
     */
    Certificate[] getCertificateChain(String friendlyName, String storeName, String subjectName,
            String[] intendedUse, ChainSelectionMode mode) throws KeyVaultException;

    /**
     * @return the host the certificate was issued for: its DNS alternative name at sanIndex, or its
     *         common name when it has none there
     */
    String getCertificateHost(X509Certificate certificate, String storeName, int sanIndex) throws KeyVaultException;

    String getCertificateHost(X509Certificate certificate) throws KeyVaultException;

    void setFriendlyName(X509Certificate certificate, String storeName, String newFriendlyName)
            throws KeyVaultException;

    void removeCertificate(X509Certificate certificate, String storeName) throws KeyVaultException;

    /**
     * @return the matching certificates with their private keys, protected with the master key
     *         (hash algorithm and iteration count as given), for another node to import
     */
    byte[] exportCertificates(String friendlyName, String storeName, String subjectName, String[] intendedUse,
            KeyName master, HashAlgorithm hashAlgorithm, int iterations) throws KeyVaultException;

    /**
     * Imports what {@link #exportCertificates} wrote.
     *
     * @return the number of certificates imported
     */
    int importCertificates(byte[] blob, boolean overwriteExisting) throws KeyVaultException;

    /**
     * Signs the data with the private key of the named key pair.
     *
     * @return the signature
     */
    byte[] generateSignature(String keyName, byte[] data, KeyVaultTransform transform) throws KeyVaultException;

    /**
     * Signs a digest already computed (the transform names its hash algorithm) with the private
     * key of the named key pair.
     *
     * @return the signature
     */
    byte[] signHash(String keyName, byte[] hash, KeyVaultTransform transform) throws KeyVaultException;

    /**
     * Checks a signature of the data with the named (public) key.
     *
     * @throws KeyVaultException when the signature does not verify
     */
    void verifySignature(KeyName keyName, byte[] data, byte[] signature, KeyVaultTransform transform)
            throws KeyVaultException;

    /**
     * Exports the public key of the key pair the argument names, with the proof of possession of
     * its private key over the argument's data; both are set on the argument.
     *
     * @return 0 on success
     */
    int getPublic(PublicKeyWithProof publicKeyWithProof) throws KeyVaultException;
}
