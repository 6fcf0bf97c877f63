/*
 * Exposes one private-key entry from a native key vault through the standard KeyStore API, using
 * parameters handed in by engineLoad(KeyStore.LoadStoreParameter). The query methods push the
 * caller name onto the NDC and compare the alias against the configured entry name. They then ask
 * the shared KeyVault for certificate counts, the certificate chain or the private key. Names and
 * the certificate count are held in fields and refreshed on every access only when the parameters
 * are dynamic. Private keys are cached per certificate and handed out as clones, with the cache
 * emptied after a fixed number of lookups; every write and the stream-based load and store throw.
 */
package com.solbevo.vdi.orchestratorj.keyvault;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;
import com.solbevo.vdi.sharedcredman.CertificateId;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.DestroyFailedException;

/**
 * Provide access to native key stores from within a JVM.
 */
public class KeyVaultKeyStore extends KeyStoreSpi {
    private static final Logger logger = Logger.getLogger(KeyVaultKeyStore.class);
    /**
     * One vault instance is shared by every KeyVaultKeyStore in the JVM, and all native calls for
     * counts, chains and keys go through it.
     */
    private static final KeyVault keyVault = new NativeKeyVault();
    
    public static final String NAME = "KeyVault";

    /**
     * Stays null until engineLoad(LoadStoreParameter) succeeds, so that must be called first:
     * until then getEntryName() returns null and the alias checks that call equals on it cannot
     * succeed.
     */
    private KeyVaultKeyStoreParams keyVaultParams = null;
    /**
     * Cached copy of the parameter's selection mode, filled on first use and refreshed on each
     * access when dynamicParams is true; the name fields below follow the same rule.
     */
    private KeyVault.ChainSelectionMode chainSelectionMode = null;
    /**
     * When true, every getter re-reads keyVaultParams and certificateCount() re-queries the vault,
     * so a parameter object that changes its answers takes effect on the next call.
     */
    private boolean dynamicParams = false;
    private String containerName = null;
    private String callerName = null;
    private String entryName = null;
    // Cache of certificate count, to reduce System calls
    private int cachedCount = 0;
    
    // The cache of private keys
    private static final int HIT_LIMIT = 1000;
    /**
     * Holds the vault's original key objects keyed by certificate identity; callers only ever
     * receive clones made by cloneKey.
     */
    private ConcurrentMap<CertificateId, PrivateKey> keyCache = 
            new ConcurrentHashMap<CertificateId, PrivateKey>();
    /**
     * Counts calls to privateKeyFor, misses included, not just cache hits; clearCache resets it to
     * the size of the new, empty map.
     */
    private AtomicInteger cacheHits = new AtomicInteger(0);
    
    /**
     * public no-args constructor required by JVM
     */
    public KeyVaultKeyStore() {
        logger.trace("KeyVaultKeyStore instantiated");
    }
    
    @Override
    public Enumeration<String> engineAliases() {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineAliases");
            }
            // The store holds at most one alias: the count is fixed when the enumeration is built,
            // but the name is read on each nextElement call, after the NDC has already been
            // popped.
            final int count = certificateCount() > 0 ? 1 : 0;
            return new Enumeration<String>() {
                int index = 0;
                public boolean hasMoreElements() {
                    return index < count;
                }
                public String nextElement() {
                    index++;
                    return getEntryName();
                }
            };
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineContainsAlias(" + alias + ")");
            }
            // The alias is compared first, so a wrong alias returns false without a native count
            // call.
            return getEntryName().equals(alias) && certificateCount() > 0;
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineGetCertificate(" + alias + ")");
            }
            // Only the leaf (first) certificate of the chain is returned; a failed or empty chain
            // lookup yields null.
            if (!getEntryName().equals(alias)) { return null; }
            return entryCertificate();
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineGetCertificateAlias(cert)");
            }
            // Fetches the chain again on each call and compares the whole certificate with equals,
            // so only an identical leaf certificate maps back to the entry name.
            Certificate entryCert = engineGetCertificate(getEntryName());
            if (entryCert == null) { return null; }
            if (!entryCert.equals(cert)) { return null; }
            return getEntryName();
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineGetCertificateChain(" + alias + ")");
            }
            if (!getEntryName().equals(alias)) { 
                logger.warn("Attempt to access certificate chain with the wrong alias, expected alias: " + getEntryName() + ", requested alias: " + alias);
                return null; 
            }
            // A KeyVaultException inside certificateChain() arrives here as null, which is
            // returned to the caller after the warning.
            Certificate[] chain = certificateChain();
            if ((chain == null) || (chain.length == 0)) {
                logger.warn("Certificate chain not found for alias: " + getEntryName());
            } else if (logger.isTraceEnabled()) {
                logger.trace("Returning certificate chain with head: " + leafCertificate(chain));
            }
            return chain;
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineGetCreationDate(" + alias + ")");
            }
            if (!getEntryName().equals(alias)) {
                return null;
            } else if (certificateCount() > 0) {
                // No creation time is stored, so whenever an entry exists the current time is
                // returned and each call gives a different date.
                return new Date();
            } else {
                return null;
            }
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineGetEntry(" + alias + ")");
            }
            if (!getEntryName().equals(alias)) {
                logger.warn("Attempt to access certificate entry with the wrong alias, expected alias: " + getEntryName() + ", requested alias: " + alias);
                return null;
            }
            // The protection parameter is never checked; any value, including null, gives the same
            // entry.
            if (logger.isTraceEnabled() && protParam != null) {
                logger.trace("engineGetEntry: protParam supplied, but ignored: " + protParam);
            }
            // Chain and leaf come from one vault call so the key is looked up for the same
            // certificate that heads the returned chain.
            Certificate[] chain = certificateChain();
            X509Certificate cert = leafCertificate(chain);
            if ((chain == null) || (chain.length == 0)) {
                logger.warn("Certificate chain not found for alias: " + getEntryName());
            } else if (logger.isTraceEnabled()) {
                logger.trace("Returning certificate entry with head: " + cert);
            }
            // With a missing chain the leaf is null and privateKeyFor throws
            // UnrecoverableKeyException, a subclass of UnrecoverableEntryException, before the
            // null check below is reached.
            PrivateKey key = privateKeyFor(cert);
            if (key == null) {
                throw new UnrecoverableEntryException("No private key for alias: " + getEntryName());
            }
            return new KeyStore.PrivateKeyEntry(key, chain);
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) 
        throws NoSuchAlgorithmException, UnrecoverableKeyException {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineGetKey(" + alias + ")");
            }
            // A wrong alias yields null rather than an exception, while any non-null password,
            // even an empty array, is rejected.
            if (!getEntryName().equals(alias)) { 
                return null; 
            } else if (password != null) {
                throw new UnrecoverableKeyException("Password must be null");
            } 
            // keyForEntry fetches the chain again rather than reusing an earlier one, so each call
            // costs a chain lookup plus a possible key lookup.
            return keyForEntry();
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineIsCertificateEntry(" + alias + ")");
            }
            // The single entry is always a key entry, so no alias is ever reported as a
            // certificate-only entry.
            return false;
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineIsKeyEntry(" + alias + ")");
            }
            return getEntryName().equals(alias) && certificateCount() > 0;
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        // A reload replaces keyVaultParams, but the cached names, count and private keys are kept;
        // without dynamic parameters a non-null cached name keeps its old value.
        if (keyVaultParams != null) {
            NDC.push(callerName());
            logger.warn("Reloading keystore");
            NDC.pop();
        }
        if (logger.isTraceEnabled()) {
            logger.trace("+ KeyVaultKeyStore.engineLoad(param)");
        }
        if (null == param) {
            throw new IOException("Param must not be null");
        } 
        // Only a KeyVaultKeyStoreParams protection parameter is accepted; a null one fails the
        // instanceof test and also throws IOException.
        KeyStore.ProtectionParameter protection = param.getProtectionParameter();
        if (protection instanceof KeyVaultKeyStoreParams) {
            keyVaultParams = (KeyVaultKeyStoreParams)(protection);
            dynamicParams = keyVaultParams.isDynamic();
       } else {
            throw new IOException("Param must contain instance of KeyVaultKeyStoreParams");
        }
    }
 
    @Override
    public int engineSize() {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineSize");
            }
            // Reports the vault's qualifying certificate count, valid ones or else expired ones,
            // not the number of aliases.
            return certificateCount();
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineDeleteEntry(" + alias + ")");
            }
            // The store is read-only: each mutating method logs its entry and then throws
            // KeyStoreException.
            throw new KeyStoreException("not implemented");
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        if (keyVaultParams != null) {
            NDC.push(callerName());
            logger.warn("Attempted reload of keystore");
            NDC.pop();
        }
        if (logger.isTraceEnabled()) {
            logger.trace("+ KeyVaultKeyStore.engineLoad(stream)");
        }
        // Stream-based loading is not supported, so only the LoadStoreParameter overload can
        // configure the store.
        throw new IOException("not implemented");
    }
 
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) 
        throws KeyStoreException {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineSetCertificateEntry(" + alias + ")");
            }
            throw new KeyStoreException("not implemented");
        }
        finally {
            NDC.pop();
        }
    }
 
    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) 
        throws KeyStoreException {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineSetEntry(" + alias + ")");
            }
            throw new KeyStoreException("not implemented");
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineSetKeyEntry(" + alias + ")");
            }
            throw new KeyStoreException("not implemented");
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public void engineSetKeyEntry(   String alias,
                                     Key key,
                                     char password[],
                                     Certificate[] chain )
            throws KeyStoreException {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineSetKeyEntry(" + alias + ")");
            }
            throw new KeyStoreException("not implemented");
        }
        finally {
            NDC.pop();
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        NDC.push(callerName());
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("+ KeyVaultKeyStore.engineStore(stream)");
            }
            throw new IOException("not implemented");
        }
        finally {
            NDC.pop();
        }
    }

    /*
    Internal access to parameters
    */
    private String callerName() {
        // Falls back to "NO_CALLER" so the NDC always gets a non-null value, including before
        // engineLoad has run.
        if ((dynamicParams || (callerName == null)) && (keyVaultParams != null)) {
            callerName = keyVaultParams.getCallerName();
        }
        return callerName == null ? "NO_CALLER" : callerName;
    }
    
    private String getContainerName() {
        // A null container name makes the vault calls use their forms without a container
        // argument.
        if ((dynamicParams || (containerName == null)) && (keyVaultParams != null)) {
            containerName = keyVaultParams.getContainerName();
        }
        return containerName;
    }
    
    private String getEntryName() {
        if ((dynamicParams || (entryName == null)) && (keyVaultParams != null)) {
            entryName = keyVaultParams.getEntryName();
        }
        return entryName;
    }
    
    private KeyVault.ChainSelectionMode getSelectionMode() {
        if ((dynamicParams || (chainSelectionMode == null)) && (keyVaultParams != null)) {
            chainSelectionMode = keyVaultParams.getSelectionMode();
        }
        return chainSelectionMode;
    }
    
    /*
    Certificate-related utility methods
    */
    private int certificateCount() {
        // Zero doubles as "not yet counted", so a count of 0, whether real or from a failed
        // lookup, is never cached: each later call queries the vault again, while a count of 3 is
        // reused until params are dynamic.
        if (dynamicParams || cachedCount == 0) { 
            cachedCount = countCertificates();
        }
        return cachedCount;
    }

    private int countCertificates() {
        String containerName = getContainerName();
        CertificateStoreCounts counts = null;
        try {
            // A vault error or a null result both end in a count of 0, which makes the entry look
            // absent to every alias check.
            counts = (null == containerName) ? 
              keyVault.getCertificateCounts(getEntryName()) : 
              keyVault.getCertificateCounts(getEntryName(), containerName);
        }
        catch (KeyVaultException e) {
            logger.error("Cannot get certificate counts: " + e.getMessage());
            return 0;
        }
        if (counts == null) {
            logger.error("Cannot get certificate counts: call failed");
            return 0;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Certificate counts: checked=" + counts.total + ", valid=" + counts.valid + ", expired=" + counts.exValidityPeriod );
        }
        // Expired certificates are a fallback: with total=5, valid=0 and exValidityPeriod=2 a
        // warning is logged and 2 is returned, so the entry still counts as present; with valid=0
        // and exValidityPeriod=0 it returns 0.
        if (counts.valid == 0) {
            if (counts.exValidityPeriod == 0) {
                logger.error("No qualifying certificates in keystore");
                if (logger.isDebugEnabled()) {
                    logger.debug("Qualifying certificates: 0, others: " + counts.total);
                }
            } else {
                logger.warn("All qualifying certificates in keystore have expired");
                if (logger.isDebugEnabled()) {
                    // Certificates that are neither valid nor merely expired are reported as total
                    // minus expired, 5-2=3 in the example above.
                    logger.debug("Valid certificates: 0, expired: " + counts.exValidityPeriod +
                            ", others: " + (counts.total-counts.exValidityPeriod));
                }
            }
            // Fall back to the expired certificate count
            return counts.exValidityPeriod;
        } 
        return counts.valid;
    }
    
    private Certificate[] certificateChain() {
        String containerName = getContainerName();
        String entryName = getEntryName();
        // The mode decides which chain the vault picks when more than one matches; a null mode is
        // passed through unchanged.
        KeyVault.ChainSelectionMode mode = getSelectionMode();
        try {
            return (null == containerName) ? 
                    keyVault.getCertificateChain(entryName, null, mode) :
                    keyVault.getCertificateChain(entryName, containerName, mode);
        }
        catch (KeyVaultException e) {
            logger.warn("Failed to get certificate chain for: \"" + entryName + "\"" +
                (containerName == null ? "" : "in \"" + containerName + "\"")
            );
            if (logger.isDebugEnabled()) {
                logger.debug(e, e);
            }
            // Callers handle a null chain and an empty one the same way.
            return null;
        }
    }
    
    private X509Certificate entryCertificate() {
        return leafCertificate(certificateChain());
    }
    
    private X509Certificate leafCertificate(Certificate[] chain) {
        if ((chain == null) || (chain.length <= 0)) { return null; }
        // The leaf is cast to X509Certificate, so a non-X.509 first element would throw
        // ClassCastException here.
        return (X509Certificate)(chain[0]);
    }
    
    private PrivateKey keyForEntry() throws NoSuchAlgorithmException, UnrecoverableKeyException  {
        return privateKeyFor(entryCertificate());
    }
    
    /**
     * Synchronized so the counter check, cache lookup and clearCache's replacement of keyCache
     * happen under one lock per store instance.
     */
    private synchronized PrivateKey privateKeyFor(X509Certificate cert) 
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        if (cert == null) {
           throw new UnrecoverableKeyException("No certificate for key");
        } 
        String containerName = getContainerName();
        String entryName = getEntryName();
        try {
            CertificateId cid = new CertificateId(cert);
            // Example: calls numbered 1 to 999 may be served from the cache; call 1000 clears it
            // and goes to the vault, and the counter restarts from 0, so the next call counts as
            // 1.
            final int hit = cacheHits.incrementAndGet();
            if (hit < HIT_LIMIT) {
                PrivateKey key = keyCache.get(cid);
                if (key != null) {
                    return cloneKey(key);
                }
            } else {
                // Reset the key cache once the hit limit is reached
                clearCache();
            }
            // The key is found by certificate and container, not by entry name; the entry name is
            // used only in the failure log.
            PrivateKey key = keyVault.getCertificateKey(cert, containerName);
            if (null == key) {
                logger.error("Failed to find key for certificate: {}, container: {}", 
                        new Object[]{cid.toString(), containerName});
                return null;
            }
            logger.trace("Adding new entry to cache: {}", new Object[]{cid.toString()});
            // The original is cached and a clone returned, so a caller destroying its copy leaves
            // the cached key intact.
            keyCache.put(cid, key);
            return cloneKey(key);
        } catch (Exception e) {
            // Built even when containerName is null, but only used in the message when a container
            // is set.
            String containerDesc = String.format(" in '%s'", containerName);
            logger.warn("Failed to find key for: '{}'{}",
                    new Object[]{entryName,
                    (containerName == null) ? "" : containerDesc});
            logger.debug(e, e);
            UnrecoverableKeyException u = new UnrecoverableKeyException("Cannot retrieve private key");
            u.initCause(e);
            throw u;
        }
    }
    
    /**
     * Return a clone of a private key.
     * @param keyToClone Private key to be cloned
     * @return Cloned private key
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    private PrivateKey cloneKey(PrivateKey keyToClone) 
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        byte[] originalEncoding = keyToClone.getEncoded();
        // Keys without an encoded form cannot be rebuilt through a KeyFactory, so the cached
        // instance itself is shared with the caller.
        if (originalEncoding == null) { 
            logger.trace("Private key has no encoded form; returning original instance without cloning");
            return keyToClone;
        }
        // The cloned bytes are used for the spec and zeroed in the finally block whether or not
        // key generation succeeds.
        byte[] encodingCopy = originalEncoding.clone();
        try {
            // Assumes the encoding is PKCS#8; an unknown algorithm name raises
            // NoSuchAlgorithmException, which privateKeyFor wraps.
            KeyFactory keyFactory = KeyFactory.getInstance(keyToClone.getAlgorithm());
            PrivateKey key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodingCopy));
            return key;
        } catch (InvalidKeySpecException e) {
            UnrecoverableKeyException u = new UnrecoverableKeyException("Cannot clone private key");
            u.initCause(e);
            throw u;
        }
        finally {
            Arrays.fill(encodingCopy, (byte)0x00);
        }
    }
    
    private void clearCache() {
        try {
            ConcurrentMap<CertificateId, PrivateKey> oldCache = keyCache;
            // The map is swapped before the old keys are destroyed, so no lookup can return a key
            // that is being destroyed.
            keyCache = new ConcurrentHashMap<CertificateId, PrivateKey>();
            for (PrivateKey key : oldCache.values()) {
                // Keys that cannot be destroyed are skipped so the rest of the old cache is still
                // processed.
                try { key.destroy(); } catch (DestroyFailedException ignored) {}
            }
            logger.debug("Cache expired after {} hits", new Object[]{Integer.valueOf(HIT_LIMIT)});
            // The new map is empty here, so the counter restarts at 0.
            cacheHits.set(keyCache.size());
        } catch (SecurityException e) {
            logger.error("Cannot clear cache: {}", new Object[]{e.getMessage()});
        }
    }
    
}
