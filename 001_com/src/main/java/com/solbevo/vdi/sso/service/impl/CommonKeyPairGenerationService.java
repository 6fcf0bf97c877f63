package com.solbevo.vdi.sso.service.impl;

import com.solbevo.vdi.commonutils.Signature;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.solbevo.vdi.sso.service.KeyPairGenerationService;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.naming.directory.Attributes;

/**
 * Key pair for signing tokens: a self-signed certificate with its private key in the local key
 * vault, and its public key shared with the other nodes through LDAP. When a key vault name is
 * configured, the certificate is renewed slackTimeInSeconds before it expires and the public keys
 * of the new and of the previous pair are published, so tokens signed just before a renewal still
 * verify. Without a key vault name the key pair is the certificate with the friendly name, which
 * the server's certificate management renews.
 */
public class CommonKeyPairGenerationService implements KeyPairGenerationService {
    private static final Logger log = Logger.getLogger(CommonKeyPairGenerationService.class);

    /** How often generateKeyPairWithRetry tries, and how long it waits between tries. */
    private static final int MAX_TRIES = 3;
    private static final long RETRY_WAIT_MILLIS = 1000L;

    private final KeyVaultOptions keyVaultOptions;
    private final LdapKeyStoreService keyStoreService;
    private final KeyVault kv = new NativeKeyVault();

    private volatile int keyLength;
    private volatile int keyPairLifeTimeInDay;
    private volatile int slackTimeInSeconds;
    private volatile Signature.Algorithm algorithm;

    public CommonKeyPairGenerationService(KeyVaultOptions keyVaultOptions, LdapKeyStoreService keyStoreService,
            KeyPairOptions keyPairOptions) {
        this.keyVaultOptions = keyVaultOptions;
        this.keyStoreService = keyStoreService;
        this.keyLength = keyPairOptions.keyLength;
        this.keyPairLifeTimeInDay = keyPairOptions.keyPairLifeTimeInDay;
        this.slackTimeInSeconds = keyPairOptions.slackTimeInSeconds;
        this.algorithm = keyPairOptions.algorithm;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    public void setKeyPairLifeTimeInDay(int keyPairLifeTimeInDay) {
        this.keyPairLifeTimeInDay = keyPairLifeTimeInDay;
    }

    public void setSlackTimeInSeconds(int slackTimeInSeconds) {
        this.slackTimeInSeconds = slackTimeInSeconds;
    }

    public void setAlgorithm(Signature.Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * @return true if this service creates the key pair itself (a key vault name is configured)
     */
    private boolean isGenerating() {
        return keyVaultOptions.keyVaultName != null;
    }

    /**
     * @return true if there is no current key pair, or it expires within the slack time
     */
    private boolean isRenewalDue() {
        X509Certificate current;
        try {
            current = getPublicCertificate();
        } catch (KeyPairNativeStorageException e) {
            return true;
        }
        long renewAt = current.getNotAfter().getTime() - TimeUnit.SECONDS.toMillis(slackTimeInSeconds);
        return System.currentTimeMillis() >= renewAt;
    }

    @Override
    public synchronized void refreshKeyPair() throws KeyPairNativeStorageException {
        if (isGenerating() && isRenewalDue()) {
            generateKeyPairWithRetry();
        }
    }

    @Override
    public synchronized void generateKeyPairWithRetry() throws KeyPairNativeStorageException {
        for (int tries = 1; ; tries++) {
            try {
                generateKeyPair();
                return;
            } catch (KeyPairNativeStorageException e) {
                if (tries >= MAX_TRIES) {
                    throw e;
                }
                log.debug("Key pair generation failed, retrying: " + e.getMessage());
                try {
                    Thread.sleep(RETRY_WAIT_MILLIS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    @Override
    public synchronized boolean generateKeyPair() throws KeyPairNativeStorageException {
        if (!isGenerating() || !isRenewalDue()) {
            return false;
        }
        X509Certificate created;
        try {
            // Certificates past their lifetime are dropped first; the current one stays until the
            // new one is in place, so its tokens still verify.
            kv.purgeInvalidCertificates(keyVaultOptions.keyVaultFriendlyName, keyVaultOptions.keyStoreName);
            created = (X509Certificate) kv.addSelfSignedCertificate("CN=" + keyVaultOptions.keyVaultName, algorithm,
                    keyLength, keyPairLifeTimeInDay, keyVaultOptions.keyVaultFriendlyName,
                    keyVaultOptions.keyStoreName, false);
        } catch (KeyVaultException e) {
            throw new KeyPairNativeStorageException("Failed to create key pair " + keyVaultOptions.keyVaultName, e);
        }
        try {
            // The new public key first, then the one published before it.
            List<PublicKey> keys = new ArrayList<>();
            keys.add(created.getPublicKey());
            for (Key previous : keyStoreService.getPublicKeys()) {
                if (keys.size() < 2 && previous instanceof PublicKey && !previous.equals(created.getPublicKey())) {
                    keys.add((PublicKey) previous);
                }
            }
            keyStoreService.storePublicKeys(keys);
        } catch (LdapKeyStoreException e) {
            throw new KeyPairNativeStorageException("Failed to publish public key of " + keyVaultOptions.keyVaultName, e);
        }
        log.info("Generated key pair " + keyVaultOptions.keyVaultName + " valid until " + created.getNotAfter());
        return true;
    }

    @Override
    public List<Key> getPublicKeys() throws LdapKeyStoreException {
        return keyStoreService.getPublicKeys();
    }

    @Override
    public Key getPrivateKey() throws KeyPairNativeStorageException {
        X509Certificate certificate = getPublicCertificate();
        try {
            return kv.getCertificateKey(certificate, keyVaultOptions.keyStoreName);
        } catch (KeyVaultException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new KeyPairNativeStorageException("Failed to read private key of "
                    + keyVaultOptions.keyVaultFriendlyName, e);
        }
    }

    @Override
    public List<Attributes> getAllPublicKeys() throws LdapKeyStoreException {
        return keyStoreService.getAllPublicKeys();
    }

    @Override
    public X509Certificate getPublicCertificate() throws KeyPairNativeStorageException {
        try {
            Certificate[] chain = kv.getCertificateChain(keyVaultOptions.keyVaultFriendlyName,
                    keyVaultOptions.keyStoreName, KeyVault.ChainSelectionMode.LatestExpiry);
            if (chain == null || chain.length == 0) {
                throw new KeyPairNativeStorageException("No certificate " + keyVaultOptions.keyVaultFriendlyName);
            }
            return (X509Certificate) chain[0];
        } catch (KeyVaultException e) {
            throw new KeyPairNativeStorageException("Failed to read certificate "
                    + keyVaultOptions.keyVaultFriendlyName, e);
        }
    }

    @Override
    public X509Certificate[] getAllCertificates() throws KeyPairNativeStorageException {
        try {
            Certificate[] certificates = kv.getEndEntityCertificates(keyVaultOptions.keyVaultFriendlyName,
                    keyVaultOptions.keyStoreName);
            return Arrays.copyOf(certificates, certificates.length, X509Certificate[].class);
        } catch (KeyVaultException e) {
            throw new KeyPairNativeStorageException("Failed to read certificates "
                    + keyVaultOptions.keyVaultFriendlyName, e);
        }
    }
}
