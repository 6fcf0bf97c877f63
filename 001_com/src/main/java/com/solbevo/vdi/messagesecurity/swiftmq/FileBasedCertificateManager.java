/*
 * Keeps each identity's active and pending certificate in one in-memory key store under aliases of
 * store name, colon and lower-cased identity. freshenCertificates drives the lifecycle: it creates
 * a certificate when none exists, makes a pending one as the active one nears expiry, and promotes
 * the pending one later in that window. Each change runs the changed hook, which does nothing
 * here, while readFromDirectory and writeToDirectory move the whole store to and from
 * jms-certificates.p12. With platform utilities set, key and certificate creation and file I/O go
 * through them and the store is kept as BCFKS; otherwise RSA keys, self-signed BouncyCastle
 * certificates and PKCS12 are used. Every public instance method is synchronized on the manager.
 */
package com.solbevo.vdi.messagesecurity.swiftmq;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.commonutils.Signature;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ssl.CertificateManager;
import com.solbevo.vdi.ssl.CertificateManagerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificate manager that keeps the message bus certificates of its identities in one key
 * store, which can be written to and read from a directory. Each identity has an active entry
 * (alias "active store:identity") and possibly a pending one ("pending store:identity").
 * Certificates are self-signed, with the subject "CN=identity".
 */
public class FileBasedCertificateManager implements CertificateManager {

    /**
     * Certificate, key and key store helpers a platform may supply; without them the manager
     * generates RSA keys and self-signed certificates and keeps a PKCS12 key store itself. With
     * them the key store is kept in their type, {@value #PLATFORM_KEYSTORE_TYPE}, which
     * readKeyStoreFromFile reads back.
     */
    public interface ICertificateUtils {
        KeyPair generateKeypair(int keySize) throws GeneralSecurityException;

        X509Certificate generateCertificate(String dn, KeyPair pair, int interval, TimeUnit intervalUnits)
                throws GeneralSecurityException, IOException;

        /**
         * Its result replaces the held store; a null result leaves the current store in place.
         */
        KeyStore readKeyStoreFromFile(Path path, KeyStore.PasswordProtection keyStorePassword)
                throws GeneralSecurityException, IOException;

        /**
         * Reports failure by returning false, which writeToDirectory turns into a
         * CertificateManagerException.
         */
        boolean writeKeyStoreToFile(KeyStore keyStore, KeyStore.PasswordProtection keyStorePassword, Path path);

        boolean hasCertificate(KeyStore keyStore, String alias) throws KeyStoreException;

        KeyPair getKeyPairFromKeyStore(KeyStore keyStore, String alias, KeyStore.PasswordProtection keyStorePassword)
                throws GeneralSecurityException;

        Certificate[] getCertificatesFromKeystore(KeyStore keyStore, String alias) throws KeyStoreException;
    }

    private static final Logger log = Logger.getLogger(FileBasedCertificateManager.class);

    /** Name of the key store file in a directory. */
    public static final String KEYSTORE_FILE = "jms-certificates.p12";

    /** Key store type the platform's certificate utilities read and write. */
    public static final String PLATFORM_KEYSTORE_TYPE = "BCFKS";

    /**
     * The empty password applies until initialise sets another; one password guards both the file
     * and each private key entry.
     */
    private static final char[] NO_PASSWORD = new char[0];
    private static FileBasedCertificateManager instance;

    private final Thumbprint.Algorithm thumbprintAlgorithm;
    private final String activeStore;
    private final String pendingStore;
    private final Signature.Algorithm signatureAlgorithm;
    private KeyStore keyStore;
    private KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(NO_PASSWORD);
    private ICertificateUtils certificateUtils;
    /**
     * Size, validity period and units apply to certificates created afterwards; existing
     * certificates keep their dates.
     */
    private int keySize = SslUtils.DEFAULT_RSA_KEY_LENGTH_BITS;
    private int validityPeriod = 180;
    private TimeUnit validityUnits = TimeUnit.DAYS;

    /**
     * Lazily creates the one shared manager with the stores Agent and PendingAgent; instances made
     * through the protected constructor are separate from it.
     */
    public static synchronized FileBasedCertificateManager getInstance() {
        if (instance == null) {
            instance = new FileBasedCertificateManager(SslUtils.getPreferredThumbprintAlgorithm(), "Agent",
                    "PendingAgent", SslUtils.getCertificateSignatureAlgorithm());
        }
        return instance;
    }

    protected FileBasedCertificateManager(Thumbprint.Algorithm thumbprintAlgorithm, String activeStore,
            String pendingStore, Signature.Algorithm signatureAlgorithm) {
        // Null algorithms fall back to SHA-256 thumbprints and SHA256-with-RSA signatures.
        this.thumbprintAlgorithm = thumbprintAlgorithm != null ? thumbprintAlgorithm : Thumbprint.Algorithm.SHA_256;
        this.activeStore = activeStore;
        this.pendingStore = pendingStore;
        this.signatureAlgorithm = signatureAlgorithm != null ? signatureAlgorithm : Signature.Algorithm.RSA_SHA256RSA;
        // Starts as an empty PKCS12 store; setCertificateUtils converts it when utilities are set.
        this.keyStore = emptyKeyStore("PKCS12");
    }

    public synchronized void setCertificateUtils(ICertificateUtils utils) {
        this.certificateUtils = utils;
        // the utilities write the store as it is and read it back as their own type
        String type = utils != null ? PLATFORM_KEYSTORE_TYPE : "PKCS12";
        try {
            // The empty prefix copies every entry into a store of the new type, so certificates
            // created before the utilities were set are kept; a store already of that type is left
            // as it is.
            keyStore = type.equals(keyStore.getType()) ? keyStore : copy(keyStore, type, "");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to keep certificates in a " + type + " key store", e);
        }
    }

    /**
     * Sets the password protecting the key store and its private keys.
     */
    public synchronized void initialise(KeyStore.PasswordProtection keyStorePassword) {
        // Only later operations use the new password; entries already in the store are not
        // protected again.
        this.password = keyStorePassword != null ? keyStorePassword : new KeyStore.PasswordProtection(NO_PASSWORD);
    }

    /**
     * Replaces the certificates held with those stored in the directory, if it holds a key store.
     */
    public synchronized void readFromDirectory(String directory) throws CertificateManagerException {
        Path file = Paths.get(directory, KEYSTORE_FILE);
        // A missing file is not an error; the certificates held stay as they are.
        if (!Files.exists(file)) {
            log.debug("No certificate store in {}", directory);
            return;
        }
        if (certificateUtils != null) {
            try {
                KeyStore loaded = certificateUtils.readKeyStoreFromFile(file, password);
                // Returns even when the utilities give null, so the PKCS12 read below is not
                // tried.
                if (loaded != null) {
                    keyStore = loaded;
                }
                return;
            } catch (IOException | GeneralSecurityException e) {
                throw new CertificateManagerException("Unable to read certificates from " + file + ": " + e.getMessage(), e);
            }
        }
        // The new store replaces the held one only after a full load, so a failed read leaves the
        // previous certificates in place.
        try (InputStream in = Files.newInputStream(file)) {
            KeyStore loaded = KeyStore.getInstance("PKCS12");
            loaded.load(in, password.getPassword());
            keyStore = loaded;
        } catch (IOException | GeneralSecurityException e) {
            throw new CertificateManagerException("Unable to read certificates from " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes the certificates held to the directory, creating it if needed.
     */
    public synchronized void writeToDirectory(String directory) throws CertificateManagerException {
        Path file = Paths.get(directory, KEYSTORE_FILE);
        try {
            // Creates the directory and any missing parents before writing.
            Files.createDirectories(file.getParent());
            if (certificateUtils != null) {
                if (!certificateUtils.writeKeyStoreToFile(keyStore, password, file)) {
                    throw new CertificateManagerException("Unable to write certificates to " + file);
                }
                return;
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                keyStore.store(out, password.getPassword());
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new CertificateManagerException("Unable to write certificates to " + file + ": " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized List freshenCertificates(String identity) throws CertificateManagerException {
        // Example with an advance roll-over of 30 days: an active certificate expiring in 20 days
        // and no pending one gets a pending one, as 20 < 30. Once it expires in 10 days, 10 < 15
        // promotes the pending one. Between 15 and 30 days with a pending certificate, nothing
        // changes.
        X509Certificate active = getCertificate(activeStore, identity);
        X509Certificate pending = getCertificate(pendingStore, identity);
        long now = System.currentTimeMillis();
        if (active == null) {
            if (pending == null) {
                log.info("Creating certificate for {}", identity);
                storeNewCertificate(activeStore, identity);
            } else {
                // With no active certificate, an existing pending one is promoted rather than
                // making a new key.
                activatePendingCertificate(identity);
            }
        } else {
            // The roll-over setting is in days, while expiry times are in milliseconds.
            long rollover = TimeUnit.DAYS.toMillis(SslUtils.getManagedCertificateAdvanceRollOver());
            long expires = active.getNotAfter().getTime();
            if (pending != null && expires - now < rollover / 2) {
                log.info("Certificate for {} expires {}, activating pending certificate", identity, active.getNotAfter());
                activatePendingCertificate(identity);
            } else if (pending == null && expires - now < rollover) {
                log.info("Certificate for {} expires {}, creating pending certificate", identity, active.getNotAfter());
                createPendingCertificate(identity);
            }
        }
        // Runs on every call, even when nothing changed; the helpers called above have already run
        // it once.
        changed();
        // Gives active and pending thumbprints, so peers can trust the pending certificate before
        // it becomes active.
        return getCertificateThumbprints(identity, false);
    }

    @Override
    public synchronized void createPendingCertificate(String identity) throws CertificateManagerException {
        storeNewCertificate(pendingStore, identity);
        changed();
    }

    @Override
    public synchronized void activatePendingCertificate(String identity) throws CertificateManagerException {
        try {
            // The pending entry is written over the active alias, replacing the old active
            // certificate, before the pending alias is deleted, so a failed setEntry does not lose
            // it.
            String pendingAlias = alias(pendingStore, identity);
            KeyStore.Entry entry = keyStore.getEntry(pendingAlias, password);
            // KeyStore.getEntry gives null for an alias that does not exist.
            if (entry == null) {
                throw new CertificateManagerException("No pending certificate for " + identity);
            }
            keyStore.setEntry(alias(activeStore, identity), entry, password);
            keyStore.deleteEntry(pendingAlias);
        } catch (GeneralSecurityException e) {
            throw new CertificateManagerException("Unable to activate certificate for " + identity + ": " + e.getMessage(), e);
        }
        changed();
    }

    @Override
    public synchronized List getCertificateThumbprints(String identity, boolean activeOnly) throws CertificateManagerException {
        List<Thumbprint> thumbprints = new ArrayList<>();
        X509Certificate active = getCertificate(activeStore, identity);
        // With activeOnly, the pending certificate is not even looked up.
        X509Certificate pending = activeOnly ? null : getCertificate(pendingStore, identity);
        try {
            if (active != null) {
                thumbprints.add(SslUtils.generateThumbprint(active, thumbprintAlgorithm));
            }
            if (pending != null) {
                thumbprints.add(SslUtils.generateThumbprint(pending, thumbprintAlgorithm));
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateManagerException("Unable to read certificate of " + identity + ": " + e.getMessage(), e);
        }
        // Active first, then pending; empty when the identity has neither.
        return thumbprints;
    }

    @Override
    public synchronized void deleteCertificates(String identity) throws CertificateManagerException {
        try {
            for (String store : new String[] {activeStore, pendingStore}) {
                // Deletes whichever of the two entries exists, so an identity with only one
                // certificate is handled too.
                if (keyStore.containsAlias(alias(store, identity))) {
                    keyStore.deleteEntry(alias(store, identity));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateManagerException("Unable to delete certificates of " + identity + ": " + e.getMessage(), e);
        }
        changed();
    }

    /**
     * Every certificate here was made by this manager, so all of the identity's go.
     */
    @Override
    public synchronized void purgeCertificates(String identity) throws CertificateManagerException {
        deleteCertificates(identity);
    }

    /**
     * The active certificate of the identity, or null.
     */
    public synchronized X509Certificate getActiveCertificate(String identity) throws CertificateManagerException {
        return getCertificate(activeStore, identity);
    }

    /**
     * Key managers presenting the active certificates, for SSL client connections.
     */
    public synchronized KeyManager[] getKeyManagers() throws CertificateManagerException {
        try {
            // Only aliases starting with the active store name (case ignored) are copied into a
            // PKCS12 store, so the key managers never present a pending certificate.
            KeyStore active = copy(keyStore, "PKCS12", activeStore + ":");
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key password is the store password, as every entry is stored under it.
            factory.init(active, password.getPassword());
            return factory.getKeyManagers();
        } catch (GeneralSecurityException e) {
            throw new CertificateManagerException("Unable to load client certificates: " + e.getMessage(), e);
        }
    }

    /**
     * Called after every change of the certificates; the default keeps them in memory only.
     */
    protected void changed() throws CertificateManagerException {
    }

    @Override
    public synchronized int getKeySize() {
        return keySize;
    }

    @Override
    public synchronized void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    @Override
    public synchronized int getCertValidityPeriod() {
        return validityPeriod;
    }

    @Override
    public synchronized TimeUnit getCertificateValidityPeriodUnits() {
        return validityUnits;
    }

    @Override
    public synchronized void setCertValidityPeriod(int period, TimeUnit units) {
        this.validityPeriod = period;
        this.validityUnits = units;
    }

    private String alias(String store, String identity) {
        // The identity is lower-cased so lookups ignore its case; copy's prefix test ignores case
        // too.
        return store + ":" + identity.toLowerCase(java.util.Locale.ROOT);
    }

    private X509Certificate getCertificate(String store, String identity) throws CertificateManagerException {
        try {
            // Null when the alias does not exist; any certificate present is taken to be X.509.
            Certificate certificate = keyStore.getCertificate(alias(store, identity));
            return (X509Certificate) certificate;
        } catch (GeneralSecurityException e) {
            throw new CertificateManagerException("Unable to read certificate of " + identity + ": " + e.getMessage(), e);
        }
    }

    private void storeNewCertificate(String store, String identity) throws CertificateManagerException {
        try {
            // The subject keeps the identity's case, while the alias lower-cases it.
            String dn = "CN=" + identity;
            KeyPair pair;
            X509Certificate certificate;
            if (certificateUtils != null) {
                pair = certificateUtils.generateKeypair(keySize);
                certificate = certificateUtils.generateCertificate(dn, pair, validityPeriod, validityUnits);
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keySize);
                pair = generator.generateKeyPair();
                certificate = selfSigned(dn, pair);
            }
            // Writing to an existing alias replaces it, so creating a pending certificate replaces
            // any earlier pending one.
            keyStore.setEntry(alias(store, identity),
                    new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate}), password);
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            throw new CertificateManagerException("Unable to create certificate for " + identity + ": " + e.getMessage(), e);
        }
    }

    private X509Certificate selfSigned(String dn, KeyPair pair) throws GeneralSecurityException, OperatorCreationException {
        // Backdated five minutes so a peer whose clock runs a little behind already sees the
        // certificate as valid.
        Date from = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5));
        // Example: 180 days gives now plus 15,552,000,000 ms.
        Date to = new Date(System.currentTimeMillis() + validityUnits.toMillis(validityPeriod));
        X500Name name = new X500Name(dn);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.currentTimeMillis()), from, to, name, pair.getPublic());
        ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm.jcaName).build(pair.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    /**
     * A new key store of the type holding the entries of source whose aliases start with prefix.
     */
    private KeyStore copy(KeyStore source, String type, String prefix) throws GeneralSecurityException {
        KeyStore copy = emptyKeyStore(type);
        for (String alias : java.util.Collections.list(source.aliases())) {
            // An empty prefix matches every alias; otherwise the comparison ignores case.
            if (alias.regionMatches(true, 0, prefix, 0, prefix.length())) {
                // Each entry is read and written again under the current password.
                copy.setEntry(alias, source.getEntry(alias, password), password);
            }
        }
        return copy;
    }

    private static KeyStore emptyKeyStore(String type) {
        try {
            if (PLATFORM_KEYSTORE_TYPE.equals(type)) {
                JCA.getBouncyCastleProvider(); // installs the provider that has BCFKS
            }
            KeyStore store = JCA.newKeyStore(type);
            // Loading with nulls initialises an empty store; KeyStore refuses other operations
            // before a load.
            store.load(null, null);
            return store;
        } catch (IOException | GeneralSecurityException e) {
            // Unchecked, so the constructor and setCertificateUtils fail with an
            // IllegalStateException when the type is unavailable.
            throw new IllegalStateException("No " + type + " key store available", e);
        }
    }
}
