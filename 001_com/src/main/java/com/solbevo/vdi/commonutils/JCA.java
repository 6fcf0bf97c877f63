/*
 * Hands out JCA and JSSE engine objects with the provider chosen per call: most factory methods
 * look up the provider registered under the FIPS name and, when it is present, ask it for the
 * algorithm; otherwise they use the JRE's default provider lookup. The lookup runs on every call,
 * so a FIPS provider registered later takes effect on the next object made. isFips also counts the
 * system property, but the factory methods go only by whether the provider is registered.
 * Separately, the Bouncy Castle provider is installed once on first use and cached in a volatile
 * field shared by all threads.
 */
package com.solbevo.vdi.commonutils;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Creates the JCA objects of the product. In FIPS mode (system property {@value #FIPS_PROPERTY}
 * true, or a FIPS provider installed) the objects come from the FIPS provider, else from the
 * JRE's preferred provider.
 */
public final class JCA {

    /**
     * Read with Boolean.getBoolean, so only the value "true", in any case, counts as set.
     */
    public static final String FIPS_PROPERTY = "com.solbevo.vdi.fips";
    static final String FIPS_PROVIDER = "BCFIPS";

    /**
     * Volatile so that a thread seeing a non-null value on the unlocked first check also sees the
     * fully built provider.
     */
    private static volatile Provider bouncyCastle;

    private JCA() {
    }

    /**
     * @return true when the process runs in FIPS mode
     */
    public static boolean isFips() {
        // Either source is enough: with the property unset but the FIPS provider registered, this
        // still returns true.
        return Boolean.getBoolean(FIPS_PROPERTY) || Security.getProvider(FIPS_PROVIDER) != null;
    }

    /**
     * @return the Bouncy Castle provider, installed on first use
     */
    public static Provider getBouncyCastleProvider() {
        // Unlocked fast path; once the field is set, later calls return without taking the class
        // lock.
        if (bouncyCastle == null) {
            synchronized (JCA.class) {
                // Second check under the lock: two threads that both passed the first check cannot
                // both install a provider.
                if (bouncyCastle == null) {
                    // An already registered Bouncy Castle provider is reused rather than adding a
                    // second instance under the same name.
                    Provider p = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
                    if (p == null) {
                        p = new BouncyCastleProvider();
                        Security.addProvider(p);
                    }
                    bouncyCastle = p;
                }
            }
        }
        return bouncyCastle;
    }

    public static String getBouncyCastleProviderName() {
        return getBouncyCastleProvider().getName();
    }

    public static KeyStore newKeyStore(String type) throws KeyStoreException {
        Provider fips = fipsProvider();
        try {
            // If the FIPS provider lacks this keystore type, the KeyStoreException is caught and
            // the default lookup is tried; the other factories have no such fallback and let
            // NoSuchAlgorithmException through.
            return fips == null ? KeyStore.getInstance(type) : KeyStore.getInstance(type, fips);
        } catch (KeyStoreException e) {
            return KeyStore.getInstance(type);
        }
    }

    public static KeyFactory newKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        Provider fips = fipsProvider();
        return fips == null ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, fips);
    }

    public static KeyPairGenerator newKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        Provider fips = fipsProvider();
        return fips == null ? KeyPairGenerator.getInstance(algorithm) : KeyPairGenerator.getInstance(algorithm, fips);
    }

    public static KeyAgreement newKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        Provider fips = fipsProvider();
        return fips == null ? KeyAgreement.getInstance(algorithm) : KeyAgreement.getInstance(algorithm, fips);
    }

    public static java.security.Signature newSignature(String algorithm) throws NoSuchAlgorithmException {
        Provider fips = fipsProvider();
        return fips == null ? java.security.Signature.getInstance(algorithm)
                : java.security.Signature.getInstance(algorithm, fips);
    }

    public static MessageDigest newMessageDigest(String algorithm) throws NoSuchAlgorithmException {
        Provider fips = fipsProvider();
        return fips == null ? MessageDigest.getInstance(algorithm) : MessageDigest.getInstance(algorithm, fips);
    }

    public static Mac newMac(String algorithm) throws NoSuchAlgorithmException {
        Provider fips = fipsProvider();
        return fips == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, fips);
    }

    public static SecretKeyFactory newSecretKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        Provider fips = fipsProvider();
        return fips == null ? SecretKeyFactory.getInstance(algorithm) : SecretKeyFactory.getInstance(algorithm, fips);
    }

    public static CertificateFactory newCertificateFactory(String type) throws CertificateException {
        Provider fips = fipsProvider();
        return fips == null ? CertificateFactory.getInstance(type) : CertificateFactory.getInstance(type, fips);
    }

    public static SecureRandom newSecureRandom() {
        Provider fips = fipsProvider();
        if (fips != null) {
            try {
                // "DEFAULT" is the algorithm name asked of the FIPS provider; if it has none,
                // control falls through to the JRE generator below.
                return SecureRandom.getInstance("DEFAULT", fips);
            } catch (NoSuchAlgorithmException e) {
                // the JRE's strong generator below
            }
        }
        return new SecureRandom();
    }

    public static SSLContext newSSLContext(String protocol) throws NoSuchAlgorithmException {
        // No FIPS provider is consulted here or for key manager factories; both always use the
        // default lookup.
        return SSLContext.getInstance(protocol);
    }

    public static KeyManagerFactory newKeyManagerFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyManagerFactory.getInstance(algorithm);
    }

    private static Provider fipsProvider() {
        // Returns null when nothing is registered under this name, which selects the default path
        // in every factory method.
        return Security.getProvider(FIPS_PROVIDER);
    }
}
