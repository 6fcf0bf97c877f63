package com.solbevo.vdi.orchestratorj.keyvault;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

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
        RSA_SHA1RSA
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
}
