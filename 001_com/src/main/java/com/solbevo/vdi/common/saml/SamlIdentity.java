/*
 * Keeps the process-wide SAML signing and encryption credentials in static state. It loads X.509
 * certificates from a native key vault and creates self-signed replacements when they are missing,
 * expired or flagged for refresh. With key sharing enabled, credentials come from a shared store,
 * the getters reload them on every call, and nothing is generated here. Otherwise local
 * certificates are created and rolled over, and a replaced encryption key stays available through
 * getOldPrivateEncryptionCredential for a retain period. keyLock guards the credential and expiry
 * fields, while a one-permit semaphore keeps generation out while any caller between startUsingKey
 * and finishedWithKey holds a key. init runs at startup; reconfigureSaml queues later changes on
 * an executor that registerSamlReconfigExecutor must create first.
 */
package com.solbevo.vdi.common.saml;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.ThreadUtils;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.solbevo.vdi.sharedcredman.SharedCredException;
import com.solbevo.vdi.sharedcredman.SharedCredManager;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.security.x509.X509Credential;

public class SamlIdentity {
    private static final Logger logger = Logger.getLogger(SamlIdentity.class);
    /**
     * Validity in days for locally generated certificates until configuration supplies another
     * value; the setters reject anything below 1.
     */
    public static final int DEFAULT_KEY_VALIDITY_DAYS = 1;
    /**
     * 300000 ms, five minutes, is how long a replaced encryption credential stays retrievable; 0
     * disables retention.
     */
    public static final int DEFAULT_OLD_KEY_RETAIN_PERIOD_MS = 300000;
    /**
     * Floor for an overridden expiry. With divisor 1000 and 10 minutes left, 600 ms would be
     * raised to 60000 ms, one minute.
     */
    public static final int MINIMUM_KEY_ROLLOVER_PERIOD_MS = 60000;
    /**
     * The pattern prints whole seconds followed by a literal ".000" and "Z" in UTC, so a
     * print-then-parse round trip drops the milliseconds.
     */
    private static final DateTimeFormatter metadataDateFormatter;
    private static final NativeKeyVault keyVault;
    private static final Object keyLock;
    /**
     * Counts callers between startUsingKey and finishedWithKey. The first one takes keyGenPermit
     * on behalf of all of them, and the last one returns it.
     */
    private static final AtomicInteger keyUsers;
    private static final Object keyUsersLock;
    /**
     * One permit: whoever holds it may load or regenerate keys. loadCertificates and
     * generateKeysIfNeeded take it, and so do key users as a group.
     */
    private static final Semaphore keyGenPermit;
    private static volatile String certificateStore;
    private static volatile String signingAlias;
    private static volatile String encryptionAlias;
    /**
     * Set when the certificate came from the shared alias rather than the configured one; only the
     * debug logging in loadCertificates reads these flags.
     */
    private static boolean signingCertFromShared;
    private static boolean encryptionCertFromShared;
    private static volatile String entityId;
    private static volatile String commonName;
    private static volatile List<X509Credential> signingCredentials;
    private static volatile List<X509Credential> encryptionCredentials;
    /**
     * Encryption credentials replaced by a rollover, kept until oldEncryptionKeyExpiry; null when
     * nothing is retained.
     */
    private static volatile List<X509Credential> oldEncryptionCredentials;
    private static volatile boolean keySharingEnabled;
    private static volatile String signingSubjectName;
    private static volatile String encryptionSubjectName;
    public static volatile int signingKeyValidityDays;
    public static volatile int encryptionKeyValidityDays;
    private static volatile int oldKeyRetainPeriodMs;
    /**
     * Latest notAfter among the held signing certificates, possibly shortened by
     * applyValidityOverride; null until a certificate has been tracked.
     */
    private static volatile Date signingCertExpiry;
    private static volatile Date encryptionCertExpiry;
    private static volatile Date oldEncryptionKeyExpiry;
    /**
     * Forces generateKeysIfNeeded to replace both local keys on its next run even if they are
     * unexpired; cleared only after a run that changed keys.
     */
    private static volatile boolean keyRefreshRequired;
    /**
     * When positive and sharing is off, the remaining validity is divided by this value; 0 leaves
     * expiries as issued.
     */
    private static volatile int keyValidityOverrideDivisor;
    private static ExecutorService reconfigExecutor;
    private static final CommonConfigCache configCache;

    static {
        metadataDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.000'Z'").withZone(DateTimeZone.UTC);
        keyVault = new NativeKeyVault();
        keyLock = new Object();
        keyUsers = new AtomicInteger(0);
        keyUsersLock = new Object();
        keyGenPermit = new Semaphore(1);
        signingCertFromShared = false;
        encryptionCertFromShared = false;
        signingCredentials = null;
        encryptionCredentials = null;
        oldEncryptionCredentials = null;
        keySharingEnabled = false;
        signingSubjectName = null;
        encryptionSubjectName = null;
        signingKeyValidityDays = DEFAULT_KEY_VALIDITY_DAYS;
        encryptionKeyValidityDays = DEFAULT_KEY_VALIDITY_DAYS;
        oldKeyRetainPeriodMs = DEFAULT_OLD_KEY_RETAIN_PERIOD_MS;
        signingCertExpiry = null;
        encryptionCertExpiry = null;
        oldEncryptionKeyExpiry = null;
        keyRefreshRequired = false;
        keyValidityOverrideDivisor = 0;
        configCache = CommonConfigCache.getInstance();
        // The entity id is resolved when the class loads. A failure such as a missing FQDN is
        // rethrown unchecked and so becomes an ExceptionInInitializerError on first use of the
        // class.
        try {
            updateEntityId();
        } catch (Exception e) {
            throw new RuntimeException("Failed to get localhost name", e);
        }
    }

    /**
     * Runs on the reconfiguration thread. It recomputes the entity id and the effective sharing
     * mode, and starts or stops the key generation thread when the mode flips. It reinitializes
     * keys, clearing generated metadata, only when the sharing setting or the entity id changed.
     */
    private static void applyReconfiguration(Map<String, String> map) {
        boolean entityIdChanged = false;
        boolean isSamlKeySharingEnabled = configCache.isSamlKeySharingEnabled();
        String previousEntityId = entityId;
        try {
            updateEntityId();
        } catch (SamlException e) {
            logger.error("updating EntityID failed: {}", new Object[]{e.getMessage()});
        }
        if (!Strings.CI.equals(previousEntityId, entityId)) {
            entityIdChanged = true;
        }
        // Compared against the requested setting before it may be forced off below. A sharing
        // request that cannot be honoured while sharing is currently off still counts as a change
        // and leads to reinitialization.
        boolean keySharingChanged = keySharingEnabled != isSamlKeySharingEnabled;
        if (isSamlKeySharingEnabled && !SamlLdapUtil.canShareSamlKeys()) {
            SamlLdapUtil.handleSamlKeySharingUnavailable();
            isSamlKeySharingEnabled = false;
        }
        if (keySharingEnabled != isSamlKeySharingEnabled) {
            logger.debug("SAML key sharing changed from {} to {}", new Object[]{Boolean.valueOf(keySharingEnabled), Boolean.valueOf(isSamlKeySharingEnabled)});
            keySharingEnabled = isSamlKeySharingEnabled;
            if (keySharingEnabled) {
                logger.trace("On reconfigure: stopping SAML key (re)generation thread when keys shared");
                SamlKeyGeneration.samlKeyGenerationStop();
            } else {
                logger.debug("On reconfigure: starting SAML key (re)generation thread when keys not shared");
                // A new thread is started on each transition to local keys; init performs the
                // matching stop at startup when sharing is available.
                new Thread(SamlKeyGeneration::samlKeyGenerationStart, "SAMLKeyGeneration").start();
            }
        }
        // When the sharing setting is unchanged and the entity id matches ignoring case,
        // setCertificateDefaults is not reached. New validity days in the map are therefore not
        // read on this path.
        if (!keySharingChanged) {
            if (!entityIdChanged) {
                return;
            }
        }
        initializeKeys(map, true);
    }

    public static void registerSamlReconfigExecutor() {
        logger.debug("Registering Saml Reconfig executor");
        reconfigExecutor = Executors.newSingleThreadExecutor(ThreadUtils.namedThreadFactory("SamlReconfigureThread"));
    }

    public static void deregisterSamlReconfigExecutor() {
        logger.debug("Deregistering Saml Reconfig executor");
        reconfigExecutor.shutdownNow();
    }

    /**
     * Chooses the store, aliases, subject names and validity days for the current mode. Shared
     * mode takes subject names and lifetimes from SharedCredManager. Local mode uses the FQDN as
     * subject and reads validity days from the map, defaulting to 1. A failed subject lookup
     * throws RuntimeException, while a failed lifetime lookup only logs and keeps the previous
     * days.
     */
    private static void setCertificateDefaults(Map<String, String> map) {
        logger.debug("Setting certificate defaults when SAML key sharing enabled is {}", new Object[]{Boolean.valueOf(keySharingEnabled)});
        certificateStore = keySharingEnabled ? "Solbevo Horizon Certificates" : "viewsaml";
        signingAlias = keySharingEnabled ? "vdm.ec" : "samlSigning";
        encryptionAlias = keySharingEnabled ? "vdm.enc" : "samlEncryption";
        try {
            signingSubjectName = keySharingEnabled ? SharedCredManager.getDistinguishedName(true) : commonName;
            encryptionSubjectName = keySharingEnabled ? SharedCredManager.getDistinguishedName(false) : commonName;
        } catch (SharedCredException e) {
            logger.error("Cannot set subject name");
            throw new RuntimeException("Cannot set subject name", e);
        }
        if (keySharingEnabled) {
            try {
                signingKeyValidityDays = SharedCredManager.getCertificateLifetime(true);
                encryptionKeyValidityDays = SharedCredManager.getCertificateLifetime(false);
            } catch (Exception e) {
                logger.error("Cannot set default validity days");
            }
        } else {
            // Going through the setters means non-positive values are rejected with a warning and
            // the current value is kept.
            setSigningKeyValidityDays(Util.getIntNVP(map, "cs-samlsigningkeyvaliditydays", DEFAULT_KEY_VALIDITY_DAYS));
            setEncryptionKeyValidityDays(Util.getIntNVP(map, "cs-samlencryptionkeyvaliditydays", DEFAULT_KEY_VALIDITY_DAYS));
        }
        logger.debug("Signing key validity days: {},  Encryption key validity days: {}", new Object[]{Integer.valueOf(signingKeyValidityDays), Integer.valueOf(encryptionKeyValidityDays)});
    }

    /**
     * Startup entry point; nothing happens when SAML is disabled. It falls back to local keys when
     * sharing is requested but unavailable, then loads or generates keys without clearing
     * metadata.
     */
    public static void init(Map<String, String> map) {
        if (SamlUtil.isSamlEnabled()) {

            if (configCache.isSamlKeySharingEnabled()) {
                if (SamlLdapUtil.canShareSamlKeys()) {
                    keySharingEnabled = true;
                    logger.trace("Stop saml key generation thread when saml keys shared");
                    SamlKeyGeneration.samlKeyGenerationStop();
                } else {
                    keySharingEnabled = false;
                    SamlLdapUtil.handleSamlKeySharingUnavailable();
                }
            } else {
                keySharingEnabled = false;
            }
            initializeKeys(map, false);
        } else {
            logger.debug("SAML disabled. Skipping key initialization");
        }
    }

    public static void reconfigureSaml(Map<String, String> map) {
        if (SamlUtil.isSamlEnabled()) {
            // Requests run one at a time in submission order. RuntimeExceptions are caught and
            // logged here because the returned Future is discarded.
            reconfigExecutor.submit(() -> {
                try {
                    applyReconfiguration(map);
                } catch (RuntimeException e) {
                    logger.error("SAML reconfiguration failed: " + e.getMessage());
                    logger.debug("SAML reconfiguration failed", e);
                }
            });
        }
    }

    /**
     * Order matters. Defaults come first so loading reads the right store and aliases. Expiries
     * are cleared so tracking starts fresh instead of keeping a later date from the previous mode.
     * Generation then fills whatever failed to load.
     */
    private static void initializeKeys(Map<String, String> map, boolean clearMetadata) {
        setCertificateDefaults(map);
        clearCertificateExpiries();
        try {
            loadCertificates();
            checkAndGenerateKeys();
            if (clearMetadata) {
                SamlUtil.clearGeneratedMetadata();
            }
        } catch (SamlException e) {
            logger.error("Failed to generate SAML keys {}", new Object[]{e.getMessage()});
            logger.debug("Failed to generate SAML keys", e);
        }
    }

    private static void clearCertificateExpiries() {
        signingCertExpiry = null;
        encryptionCertExpiry = null;
    }

    static void loadCertificates() throws SamlException {
        // Retries every second until the permit is obtained. An interrupt during the sleep returns
        // without loading anything, leaving the credentials as they were.
        while (!acquireKeyGenPermit()) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
        try {
            // Each type fails independently: a failure nulls that type's list and expiry so
            // generation will create it, while the other type still loads.
            synchronized (keyLock) {
                try {
                    loadSigningCredentials();
                } catch (Exception e) {
                    signingCredentials = null;
                    signingCertExpiry = null;
                }
                try {
                    loadEncryptionCredentials();
                } catch (Exception e) {
                    encryptionCredentials = null;
                    encryptionCertExpiry = null;
                }
            }
        } finally {
            releaseKeyGenPermit();
        }
        if (logger.isDebugEnabled()) {
            String signingAliasName = signingCertFromShared ? "saml.sig" : signingAlias;
            if (null != signingCredentials) {
                logger.debug("Certificate with alias '{}' loaded from store '{}'. Valid until '{}'", new Object[]{signingAliasName, certificateStore, signingCertExpiry});
            } else {
                logger.debug("Certificate with alias '{}' not found in store '{}'", new Object[]{signingAliasName, certificateStore});
            }
            String encryptionAliasName = encryptionCertFromShared ? "saml.enc" : encryptionAlias;
            if (null != encryptionCredentials) {
                logger.debug("Certificate with alias '{}' loaded from store '{}'. Valid until '{}'", new Object[]{encryptionAliasName, certificateStore, encryptionCertExpiry});
            } else {
                logger.debug("Certificate with alias '{}' not found in store '{}'", new Object[]{encryptionAliasName, certificateStore});
            }
        }
    }

    /**
     * In shared mode the shared alias is tried first, falling back to the configured alias when it
     * yields nothing. Each certificate becomes a SIGNING credential without a private key, and the
     * tracked expiry is the latest notAfter among them.
     */
    private static void loadSigningCredentials() throws Exception {
        Certificate[] endEntityCertificates = null;
        signingCertFromShared = false;
        if (keySharingEnabled) {
            endEntityCertificates = keyVault.getEndEntityCertificates("saml.sig", certificateStore);
            if (!ArrayUtils.isEmpty(endEntityCertificates)) {
                signingCertFromShared = true;
            }
        }
        if (ArrayUtils.isEmpty(endEntityCertificates)) {
            endEntityCertificates = keyVault.getEndEntityCertificates(signingAlias, certificateStore);
        }
        signingCredentials = new ArrayList<>();
        for (Certificate certificate : endEntityCertificates) {
            X509Certificate x509Certificate = (X509Certificate) certificate;
            trackCertificateExpiry(true, x509Certificate);
            BasicX509Credential basicX509Credential = new BasicX509Credential(x509Certificate);
            basicX509Credential.setUsageType(UsageType.SIGNING);
            signingCredentials.add(basicX509Credential);
        }
        // An empty result throws so loadCertificates and getSigningCredentials treat it as having
        // no credentials.
        if (signingCredentials.isEmpty()) {
            throw new Exception("No signing credentials found");
        }
        applyValidityOverride(signingCertExpiry);
    }

    /**
     * Same lookup order as signing, but each credential also carries the private key the vault
     * holds for its certificate. A vault failure fetching any one key aborts the whole load.
     */
    private static void loadEncryptionCredentials() throws Exception {
        Certificate[] endEntityCertificates = null;
        encryptionCertFromShared = false;
        if (keySharingEnabled) {
            endEntityCertificates = keyVault.getEndEntityCertificates("saml.enc", certificateStore);
            if (!ArrayUtils.isEmpty(endEntityCertificates)) {
                encryptionCertFromShared = true;
            }
        }
        if (ArrayUtils.isEmpty(endEntityCertificates)) {
            endEntityCertificates = keyVault.getEndEntityCertificates(encryptionAlias, certificateStore);
        }
        encryptionCredentials = new ArrayList<>();
        for (Certificate certificate : endEntityCertificates) {
            X509Certificate x509Certificate = (X509Certificate) certificate;
            trackCertificateExpiry(false, x509Certificate);
            KeyPair keyPair = getKeyPair(x509Certificate);
            BasicX509Credential basicX509Credential = new BasicX509Credential(x509Certificate, keyPair.getPrivate());
            basicX509Credential.setUsageType(UsageType.ENCRYPTION);
            encryptionCredentials.add(basicX509Credential);
        }
        if (encryptionCredentials.isEmpty()) {
            throw new Exception("No encryption credentials found");
        }
        applyValidityOverride(encryptionCertExpiry);
    }

    private static boolean isKeyRefreshRequired() {
        return keyRefreshRequired;
    }

    public static void setKeyRefreshRequired(boolean required) {
        keyRefreshRequired = required;
    }

    /**
     * Acquires and releases the permit itself, so it must not be called by a thread already
     * holding it, or it would block.
     */
    public static boolean checkAndGenerateKeys() throws SamlException {
        return generateKeysIfNeeded(false);
    }

    // permitHeld: the caller already holds the key generation permit and releases it itself
    private static boolean generateKeysIfNeeded(boolean permitHeld) throws SamlException {
        boolean keysChanged = false;
        // In shared mode nothing is generated and false is returned; an interrupted acquire also
        // returns false without checking. Each local key is replaced independently when it is
        // missing, its tracked expiry has passed, or a refresh is flagged.
        if (permitHeld || acquireKeyGenPermit()) {
            try {
                synchronized (keyLock) {
                    if (!keySharingEnabled) {
                        if (null == signingCredentials || isKeyRefreshRequired() || new Date().after(signingCertExpiry)) {
                            try {
                                // The vault creates and stores the certificate under signingAlias;
                                // the credential holds only the certificate, and the private key
                                // stays in the vault.
                                X509Certificate signingCertificate = createSelfSignedCertificate(signingSubjectName, SslUtils.getSelfSignedCertRsaKeyLengthBits(), signingKeyValidityDays, signingAlias);
                                BasicX509Credential basicX509Credential = new BasicX509Credential(signingCertificate);
                                basicX509Credential.setUsageType(UsageType.SIGNING);
                                // The one new credential replaces the whole list, so other signing
                                // certificates loaded earlier are no longer offered.
                                signingCredentials = List.of(basicX509Credential);
                                trackCertificateExpiry(true, signingCertificate);
                                applyValidityOverride(signingCertExpiry);
                                keysChanged = true;
                            } catch (Exception e) {
                                throw new SamlException("Failed to generate signing key", e);
                            }
                        }
                        // An expired retained key is dropped before any new rollover. Example: a
                        // rollover at time T keeps the old key until T plus 300000 ms, and the
                        // first run after that deletes it.
                        if (null != oldEncryptionKeyExpiry && new Date().after(oldEncryptionKeyExpiry)) {
                            oldEncryptionCredentials = null;
                            oldEncryptionKeyExpiry = null;
                            logger.debug("Old SAML encryption key deleted");
                        }
                        if (null == encryptionCredentials || isKeyRefreshRequired() || new Date().after(encryptionCertExpiry)) {
                            try {
                                // With a retain period of 0, or no current key, nothing is kept
                                // and the previous key is discarded at once.
                                if (null != encryptionCredentials && oldKeyRetainPeriodMs > 0) {
                                    oldEncryptionCredentials = encryptionCredentials;
                                    oldEncryptionKeyExpiry = new Date(new Date().getTime() + oldKeyRetainPeriodMs);
                                }
                                X509Certificate encryptionCertificate = createSelfSignedCertificate(encryptionSubjectName, SslUtils.getSelfSignedCertRsaKeyLengthBits(), encryptionKeyValidityDays, encryptionAlias);
                                KeyPair keyPair = getKeyPair(encryptionCertificate);
                                BasicX509Credential basicX509Credential2 = new BasicX509Credential(encryptionCertificate, keyPair.getPrivate());
                                basicX509Credential2.setUsageType(UsageType.ENCRYPTION);
                                encryptionCredentials = List.of(basicX509Credential2);
                                trackCertificateExpiry(false, encryptionCertificate);
                                applyValidityOverride(encryptionCertExpiry);
                                keysChanged = true;
                            } catch (Exception e) {
                                throw new SamlException("Failed to generate encryption key", e);
                            }
                        }
                    }
                }
            } finally {
                // When the permit was handed in, finishedWithKey releases it after this returns.
                if (!permitHeld) {
                    releaseKeyGenPermit();
                }
            }
            // Runs only when something was generated. An exception above skips it, so a refresh
            // flag stays set for the next attempt.
            if (keysChanged) {
                SamlUtil.clearGeneratedMetadata();
                setKeyRefreshRequired(false);
            }
        }
        if (keysChanged && logger.isDebugEnabled()) {
            logger.debug("SAML keys changed when key sharing disabled");
            logger.debug("SAML signing key valid until " + signingCertExpiry);
            logger.debug("SAML encryption key valid until " + encryptionCertExpiry);
            if (null != oldEncryptionCredentials) {
                logger.debug("Retaining previous SAML encryption key until " + oldEncryptionKeyExpiry);
            }
        }
        return keysChanged;
    }

    /**
     * Keeps the latest notAfter seen: null is replaced, otherwise only a later date moves it.
     * Example: certificates ending in 10 and 30 days leave the 30-day date. Callers clear the
     * field first to get a fresh maximum.
     */
    private static void trackCertificateExpiry(boolean signing, X509Certificate x509Certificate) {
        if (signing) {
            if (null == signingCertExpiry) {
                signingCertExpiry = x509Certificate.getNotAfter();
            } else if (x509Certificate.getNotAfter().after(signingCertExpiry)) {
                signingCertExpiry = x509Certificate.getNotAfter();
            }
        } else if (null == encryptionCertExpiry) {
            encryptionCertExpiry = x509Certificate.getNotAfter();
        } else if (x509Certificate.getNotAfter().after(encryptionCertExpiry)) {
            encryptionCertExpiry = x509Certificate.getNotAfter();
        }
    }

    /**
     * Shortens expiries only when sharing is off and the divisor is positive: the new expiry is
     * now plus (expiry minus now) divided by the divisor, at least one minute. Example: 24 hours
     * left with divisor 24 gives 1 hour. The field to overwrite is chosen by object identity, so
     * the argument must be the current field value.
     */
    private static void applyValidityOverride(Date date) {
        if (keySharingEnabled) {
            return;
        }
        int divisor = keyValidityOverrideDivisor;
        if (divisor <= 0) {
            return;
        }
        Date now = new Date();
        long time = (date.getTime() - now.getTime()) / divisor;
        // An already expired date makes the remainder negative, which this floor also lifts to one
        // minute from now.
        if (time < MINIMUM_KEY_ROLLOVER_PERIOD_MS) {
            time = MINIMUM_KEY_ROLLOVER_PERIOD_MS;
        }
        Date overriddenExpiry = new Date(now.getTime() + time);
        if (date == signingCertExpiry) {
            signingCertExpiry = overriddenExpiry;
        } else if (date == encryptionCertExpiry) {
            encryptionCertExpiry = overriddenExpiry;
        }
        logger.warn("SAML keys validity overridden. " + overriddenExpiry + "(" + time + " ms) instead of longest expiry certificate NOT FOR PRODUCTION USE");
    }

    /**
     * The vault generates a key pair and self-signed certificate under the alias in the current
     * store. The chain chosen by latest expiry is then read back and its first entry is returned.
     */
    private static X509Certificate createSelfSignedCertificate(String subjectName, int keyLengthBits, int validityDays, String alias) throws KeyVaultException {
        getKeyVaultInstance().addSelfSignedCertificate(subjectName, SslUtils.getCertificateSignatureAlgorithm(), keyLengthBits, validityDays, alias, certificateStore, true);
        return (X509Certificate) getKeyVaultInstance().getCertificateChain(alias, certificateStore, KeyVault.ChainSelectionMode.LatestExpiry)[0];
    }

    static KeyPair getKeyPair(X509Certificate x509Certificate) throws Exception {
        // Pairs the certificate's public key with the private key the vault holds for that
        // certificate in certificateStore.
        return new KeyPair(x509Certificate.getPublicKey(), getKeyVaultInstance().getCertificateKey(x509Certificate, certificateStore, true));
    }

    public static Object getKeyLock() {
        return keyLock;
    }

    /**
     * Blocks until the permit is free; returns false only if interrupted while waiting.
     */
    private static boolean acquireKeyGenPermit() {
        try {
            keyGenPermit.acquire();
            return true;
        } catch (InterruptedException e) {
            logger.debug("interrupted acquiring keyGenAllowed");
            return false;
        }
    }

    private static void releaseKeyGenPermit() {
        keyGenPermit.release();
    }

    /**
     * The first concurrent user takes the permit on behalf of all users, holding off generation
     * until the count returns to zero; later users only raise the count. On interrupt it restores
     * the count and returns false, and such a caller must not call finishedWithKey.
     */
    public static boolean startUsingKey() {
        // Holding keyUsersLock keeps a second user from seeing a count above 1 and proceeding
        // before the first user actually has the permit.
        synchronized (keyUsersLock) {
            if (1 == keyUsers.incrementAndGet()) {
                try {
                    keyGenPermit.acquire();
                    logger.trace("key in use: key (re)generation blocked");
                } catch (InterruptedException e) {
                    logger.debug("interrupted acquiring keyGenAllowed");
                    keyUsers.decrementAndGet();
                    return false;
                }
            }
        }
        return true;
    }

    public static void finishedWithKey() {
        // The last user out runs a deferred generation pass with the permit still held, then
        // releases it, so keys that expired while in use are replaced here. Example: with users A
        // and B, B finishing leaves 1 and does nothing; A finishing reaches 0 and regenerates.
        if (0 == keyUsers.decrementAndGet()) {
            logger.trace("no key users left, key generation enabled");
            try {
                generateKeysIfNeeded(true);
            } catch (SamlException e) {
                logger.error("Key regeneration failed: " + e.getMessage());
                logger.debug("Key regeneration failed", e);
            } finally {
                keyGenPermit.release();
            }
        }
    }

    protected static KeyVault getKeyVaultInstance() {
        return keyVault;
    }

    /**
     * Ignored in shared mode. Accepts 1 or more and returns true only when the value actually
     * changed; it applies to the next generated certificate, not to existing ones.
     */
    public static boolean setSigningKeyValidityDays(int days) {
        if (keySharingEnabled) {
            return false;
        }
        if (days > 0) {
            if (signingKeyValidityDays != days) {
                signingKeyValidityDays = days;
                logger.info("SAML signing key validity period set to " + days + " days");
                return true;
            }
            return false;
        }
        logger.warn("Signing key validity must be set to 1 or more days");
        return false;
    }

    public static boolean setEncryptionKeyValidityDays(int days) {
        if (keySharingEnabled) {
            return false;
        }
        if (days > 0) {
            if (encryptionKeyValidityDays != days) {
                encryptionKeyValidityDays = days;
                logger.info("SAML Encryption key validity period set to " + encryptionKeyValidityDays + " days");
                return true;
            }
            return false;
        }
        logger.warn("Encryption key validity must be set to 1 or more days");
        return false;
    }

    /**
     * Ignored in shared mode; negative values are rejected with a warning, and 0 is accepted and
     * disables retention.
     */
    public static void setOldEncryptionKeyRetainPeriodMs(int retainPeriodMs) {
        if (keySharingEnabled) {
            return;
        }
        if (retainPeriodMs >= 0) {
            if (retainPeriodMs != oldKeyRetainPeriodMs) {
                oldKeyRetainPeriodMs = retainPeriodMs;
                logger.info("Old encryption key retain period set to " + retainPeriodMs + " milliseconds");
                return;
            }
            return;
        }
        logger.warn("Old Encryption key retain period cannot be negative");
    }

    /**
     * Negative divisors reset to 0. After a change, each expiry is re-tracked from the held
     * certificates under keyLock, which can only raise it back toward the latest notAfter, and the
     * override is then reapplied. Setting 0 restores the full notAfter because
     * applyValidityOverride returns early.
     */
    public static void setKeyValidityOverrideDivisor(int divisor) {
        if (keySharingEnabled) {
            return;
        }
        if (keyValidityOverrideDivisor != divisor) {
            if (divisor > 0) {
                keyValidityOverrideDivisor = divisor;
                logger.warn("SAML keys validity override enabled. Divisor set to " + divisor);
            } else if (0 == divisor) {
                keyValidityOverrideDivisor = 0;
                logger.debug("SAML keys validity override disabled");
            } else {
                keyValidityOverrideDivisor = 0;
                logger.warn("SAML keys validity override divisor cannot be negative");
            }
            synchronized (keyLock) {
                if (null != signingCredentials) {
                    signingCredentials.stream().map(X509Credential::getEntityCertificate).collect(Collectors.toList()).forEach(x509Certificate -> {
                        trackCertificateExpiry(true, x509Certificate);
                    });
                    applyValidityOverride(signingCertExpiry);
                }
                if (null != encryptionCredentials) {
                    encryptionCredentials.stream().map(X509Credential::getEntityCertificate).collect(Collectors.toList()).forEach(x509Certificate -> {
                        trackCertificateExpiry(false, x509Certificate);
                    });
                    applyValidityOverride(encryptionCertExpiry);
                }
            }
            if (logger.isDebugEnabled()) {
                if (null != signingCertExpiry) {
                    logger.debug("SAML signing key valid until " + signingCertExpiry);
                }
                if (null != encryptionCertExpiry) {
                    logger.debug("SAML encryption key valid until " + encryptionCertExpiry);
                }
            }
        }
    }

    public static DateTime getMetadataValidUntil() {
        synchronized (keyLock) {
            // The earlier of the two expiries bounds the metadata; both expiries must be set.
            Date date = signingCertExpiry.compareTo(encryptionCertExpiry) <= 0 ? signingCertExpiry : encryptionCertExpiry;
            if (!keySharingEnabled) {
                return new DateTime(date);
            }
            Instant now = Instant.now();
            long time = date.getTime() - now.toEpochMilli();
            int managedCertificateAdvanceRollOver = SslUtils.getManagedCertificateAdvanceRollOver();
            logger.trace("Configured managedCertificateAdvanceRollOver : {}", new Object[]{Integer.valueOf(managedCertificateAdvanceRollOver)});
            // Shared mode subtracts a share of the time left before the configured advance
            // rollover. Example: 30 days to expiry with a 10-day rollover gives 20 days and a
            // 144-minute adjustment. When the rollover exceeds the time left, the adjustment is
            // negative and moves the date later.
            long millis = time - TimeUnit.DAYS.toMillis(managedCertificateAdvanceRollOver);
            long clockSkewAdjustment = getClockSkewAdjustment(millis);
            logger.debug("{} minutes adjusted when certificates expire in {} minutes", new Object[]{Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(clockSkewAdjustment)), Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(millis))});
            DateTime dateTime = new DateTime(Date.from(date.toInstant().minusMillis(clockSkewAdjustment)));
            // The print-then-parse round trip returns the date truncated to whole seconds in UTC.
            return metadataDateFormatter.parseDateTime(metadataDateFormatter.print(dateTime));
        }
    }

    public static String getEntityId() {
        return entityId;
    }

    public static String getCommonName() {
        return commonName;
    }

    /**
     * In shared mode the credentials are reloaded from the vault on every call under keyLock. The
     * held list itself is returned, not a copy.
     */
    public static List<X509Credential> getSigningCredentials() throws Exception {
        synchronized (keyLock) {
            if (keySharingEnabled) {
                try {
                    loadSigningCredentials();
                } catch (Exception e) {
                    throw new SamlException("No shared signing credentials for SAML");
                }
            }
            if (null == signingCredentials) {
                throw new SamlException("No signing credentials for SAML");
            }
            return signingCredentials;
        }
    }

    public static X509Credential getPreferredSigningCredential() throws SamlException {
        // This null check runs outside the lock. The shared path does not reload here, so a null
        // local list fails in either mode.
        if (null == signingCredentials) {
            throw new SamlException("No signing credentials for SAML");
        }
        BasicX509Credential basicX509Credential;
        synchronized (keyLock) {
            try {
                // Shared mode asks SharedCredManager for the preferred certificate; local mode
                // uses the first entry, which after generation is the only one. The private key
                // always comes from the vault, and a new credential is built on each call.
                X509Certificate preferredSamlSigningCredential = keySharingEnabled ? SharedCredManager.getPreferredSamlSigningCredential() : signingCredentials.get(0).getEntityCertificate();
                KeyPair keyPair = getKeyPair(preferredSamlSigningCredential);
                BasicX509Credential basicX509Credential2 = new BasicX509Credential(preferredSamlSigningCredential, keyPair.getPrivate());
                basicX509Credential2.setUsageType(UsageType.SIGNING);
                basicX509Credential = basicX509Credential2;
            } catch (Exception e) {
                throw new SamlException("Cannot get preferred signing credential: " + e.getMessage());
            }
        }
        return basicX509Credential;
    }

    public static List<X509Credential> getEncryptionCredentials() throws SamlException {
        synchronized (keyLock) {
            if (keySharingEnabled) {
                try {
                    loadEncryptionCredentials();
                } catch (Exception e) {
                    throw new SamlException("No shared encryption credentials for SAML");
                }
            }
            if (null == encryptionCredentials) {
                throw new SamlException("No encryption credentials for SAML");
            }
            return encryptionCredentials;
        }
    }

    /**
     * Never null: an empty list stands for no retained key. The field is read without keyLock.
     */
    public static List<X509Credential> getOldPrivateEncryptionCredential() {
        if (null == oldEncryptionCredentials) {
            return Collections.emptyList();
        }
        return oldEncryptionCredentials;
    }

    /**
     * The FQDN is required even when a shared entity id is configured, because local certificates
     * use it as their subject. Otherwise the entity id is a metadata URL on that host.
     */
    public static void updateEntityId() throws SamlException {
        synchronized (keyLock) {
            commonName = SamlLdapUtil.getFQDN();
            if (null == commonName) {
                // commonName has already been overwritten with null when this throws.
                throw new SamlException("Failed to get FQDN");
            }
            if (configCache.isSharedEntityIdEnabled()) {
                entityId = getSharedEntityId();
            } else {
                entityId = "https://" + commonName + "/SAML/metadata/sp.xml";
            }
            // In shared mode a null from getSharedEntityId has already replaced entityId before
            // this throws.
            if (entityId == null) {
                throw new SamlException("Failed to fetch entity id");
            }
        }
    }

    public static String getSharedEntityId() {
        String sharedEntityId = CommonConfigCache.getInstance().getSharedEntityId();
        // A null or blank shared id falls back to the cluster GUID from the same cache.
        return StringUtils.isNotBlank(sharedEntityId) ? sharedEntityId : CommonConfigCache.getInstance().getClusterGUID();
    }

    // 0.5% of the remaining validity
    private static long getClockSkewAdjustment(long millis) {
        // Example: 20 days, 1728000000 ms, gives 8640000 ms, which is 144 minutes; the cast
        // truncates toward zero.
        return (long) (millis * 0.005d);
    }

    public static List<AssertionConsumerService> getAcsUrls() {
        // Uses the ACS path of the brokering mode for the broker URLs.
        return SamlUtil.getBrokerAcsUrls(SamlMode.BROKERING.getAcsPath());
    }
}
