/*
 * Builds TLS material for an MQTT client from PEM text. It parses certificate chains and RSA
 * private keys, loads them into in-memory key stores, and wraps those in KeyManagerFactory and
 * TrustManagerFactory instances; it also reads a certificate's subject CN. A static initializer
 * registers a BouncyCastle provider when the class loads, before any helper can run. Checked
 * exceptions from the @SneakyThrows methods reach callers undeclared.
 */
package com.solbevo.horizon.sg.common.rte.mqtt;

import com.vmware.vwsa.utils.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

@Slf4j
public class MqttConnectOptionsUtil {

    private MqttConnectOptionsUtil() {
    }

    static {

        // Runs once, at class initialization, so the provider is in place before any PEM or key
        // parsing below.
        Provider provider = MqttConnectOptionsUtil.getBouncyCastleProvider();

        // Registers only when no provider with that name is installed, so an existing registration
        // in the JVM is kept as is.
        if (Security.getProvider(provider.getName()) == null) {

            Security.addProvider(provider);

        }

    }

    /**
     * Get the provider for the bouncy castle.
     * BouncyCastleFipsProvider is used, if available.
     * Else regular provider is used.
     *
     * @return The provider
     */
    public static Provider getBouncyCastleProvider() {

        // Both classes are loaded by name via reflection, so neither jar is needed at compile
        // time; the FIPS provider wins when both are present.
        String FIPS_PROVIDER_CLASS = "org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider";
        String REGULAR_PROVIDER_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";
        try {

            // First try FIPS provider
            Class<?> fipsProviderClass = Class.forName(FIPS_PROVIDER_CLASS);
            log.info("Using {}", fipsProviderClass.getName());
            return (Provider) fipsProviderClass.getDeclaredConstructor().newInstance();

        } catch (Exception e) {

            // Any failure here, such as a missing class or a constructor error, is only logged,
            // and control falls through to the regular provider.
            log.info("BoundyCastle FIPS provider not available. {}", LogHelper.getCause(e));

        }

        try {

            // Then try regular provider
            Class<?> regularProviderClass = Class.forName(REGULAR_PROVIDER_CLASS);
            log.info("Using {}", regularProviderClass.getName());
            return (Provider) regularProviderClass.getDeclaredConstructor().newInstance();

        } catch (Exception ex) {

            // Because the static initializer calls this, throwing here fails class initialization
            // and leaves every helper in the class unusable.
            throw new RuntimeException("No BouncyCastle provider found", ex);

        }

    }

    /**
     * The X.509 CertificateFactory accepts DER or PEM bytes and returns only the first certificate
     * it finds.
     */
    public static Certificate loadCertificate(byte[] certificate) throws Exception {

        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(certificate)) {

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            return certificateFactory.generateCertificate(byteArrayInputStream);

        }

    }

    // NOTE: this cert can contains both client and CA certificates
    @SneakyThrows
    public static List<Certificate> loadCertificateChain(String certificateChain) {

        Collection<? extends Certificate> cerPath;

        try (ByteArrayInputStream fileInputStream = new ByteArrayInputStream(certificateChain.getBytes(StandardCharsets.UTF_8))) {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Returns every certificate in the text, in order; getKeyManagerFactory treats the
            // first one as the client certificate.
            cerPath = cf.generateCertificates(fileInputStream);

        }

        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        List<Certificate> certChain = Arrays.asList(cerPath.toArray(new Certificate[0]));

        return certChain;

    }

    @SneakyThrows
    public static KeyManagerFactory getKeyManagerFactory(Collection<? extends Certificate> certChain, String clientKey) {

        // The key is parsed with an empty password, so only keys that can be read with an empty
        // password succeed here.
        PrivateKey clientPk = MqttConnectOptionsUtil.getPrivateKey(clientKey.getBytes(StandardCharsets.UTF_8), "");

        // Load client certificate chain
        char emptyPassword[] = "".toCharArray();

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initializes an empty keystore, which must happen before any set*Entry
        // call or the keystore rejects it.
        ks.load(null, null);
        // Takes the first certificate of the chain; an empty chain throws NoSuchElementException.
        ks.setCertificateEntry("client", certChain.iterator().next());
        // The key entry carries the whole chain, which the key manager presents during the TLS
        // handshake.
        ks.setKeyEntry("private-key", clientPk, emptyPassword, certChain.toArray(new Certificate[0]));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // This password must match the one used in setKeyEntry or init fails to recover the key.
        kmf.init(ks, emptyPassword);

        return kmf;

    }

    @SneakyThrows
    public static TrustManagerFactory getTrustManagerFactory(String jvmTrustStorePassword, List<Certificate> caCerts) {

        log.info("Getting trust manager factory using a chain with {} CA certificates", caCerts.size());

        KeyStore keyStore;
        TrustManagerFactory tmf;

        // Load default keystore type
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        // A null or empty password gives a store holding only the provided CAs; otherwise the JVM
        // cacerts are loaded so the provided CAs are added to the default trust anchors.
        if (StringUtils.isEmpty(jvmTrustStorePassword)) {

            // Create new keystore and load with provided CA certificate.
            log.info("Creating new keystore for Mqtt client...");
            keyStore.load(null, null);

        } else {

            log.info("Loading keystore from JVM trust store for Mqtt client...");

            // Load jvm truststore with password
            loadKeyStore(keyStore, jvmTrustStorePassword);

        }

        // Builds unique aliases so entries do not overwrite each other, e.g. two X.509
        // certificates become "X.509-0" and "X.509-1".
        int i = 0;

        // Add the provided CA certificates
        for (Certificate cert : caCerts) {

            log.info("Adding CA certificate to truststore:\n{}", cert.toString());
            keyStore.setCertificateEntry(cert.getType() + "-" + (i++), cert);

        }

        // Load the TrustManagerFactory with the keyStore and return
        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        return tmf;

    }

    private static void loadKeyStore(KeyStore keyStore, String jvmTrustStorePassword) throws Exception {

        // Opens the cacerts file under java.home; a missing file or a wrong password fails in
        // load.
        try (FileInputStream fis = new FileInputStream(getJvmTrustStorePath())) {

            // Load jvm truststore with password
            keyStore.load(fis, jvmTrustStorePassword.toCharArray());

        } catch (Exception e) {

            log.error("Error occurred while loading Keystore from JVM trust store Path", e);
            // Rethrows with the original exception as the cause, so the caller sees the error
            // after it is logged.
            throw new Exception("Error occurred while loading Keystore from JVM trust store Path", e);

        }

    }

    /**
     * For java.home "/opt/jdk" on a Unix system this yields "/opt/jdk/lib/security/cacerts".
     */
    private static String getJvmTrustStorePath() {

        // Loading $env:JAVA_HOME/lib/security/cacerts file by default
        return System.getProperties().getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";

    }

    public static PrivateKey getPrivateKey(byte[] clientKey, String keyPassword) throws Exception {

        Object object;
        // Only the first PEM object in the input is read; any later blocks are ignored.
        try (PEMParser pemParser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(clientKey), StandardCharsets.UTF_8))) {

            object = pemParser.readObject();

        }

        // Unencrypted and encrypted PKCS#8 objects take one path; all others go to the PKCS#1
        // path.
        if (object instanceof PrivateKeyInfo || object instanceof PKCS8EncryptedPrivateKeyInfo) {

            return getPKCS8Key(object, keyPassword);

        }

        // The PKCS#1 path casts to a PEM key pair, so any other object type fails there.
        return getPKCS1Key(object, keyPassword);

    }

    private static PrivateKey getPKCS8Key(Object object, String keyPassword) throws Exception {

        PrivateKeyInfo privateKeyInfo;

        // Function corresponds to "BEGIN PRIVATE KEY" string
        if (object instanceof PKCS8EncryptedPrivateKeyInfo) {

            PKCS8EncryptedPrivateKeyInfo ckp = (PKCS8EncryptedPrivateKeyInfo) object;
            // The password decrypts the PKCS#8 structure, and a wrong one makes
            // decryptPrivateKeyInfo throw.
            InputDecryptorProvider decProv = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(keyPassword.toCharArray());
            privateKeyInfo = ckp.decryptPrivateKeyInfo(decProv);

        } else {

            privateKeyInfo = (PrivateKeyInfo) object;

        }

        // Re-encodes the decrypted or plain key info so the standard JCA KeyFactory can build the
        // key.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyInfo.getEncoded());

        // Only RSA keys are accepted; other algorithms fail with an invalid key spec.
        return KeyFactory.getInstance("RSA").generatePrivate(keySpec);

    }

    private static PrivateKey getPKCS1Key(Object object, String keyPassword) throws Exception {

        KeyPair kp;
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        PEMDecryptorProvider decProv;

        // Function corresponds to "BEGIN RSA PRIVATE KEY" string
        if (object instanceof PEMEncryptedKeyPair) {

            PEMEncryptedKeyPair ckp = (PEMEncryptedKeyPair) object;
            decProv = new JcePEMDecryptorProviderBuilder().build(keyPassword.toCharArray());
            // Decrypts the legacy PEM key pair with the given password before conversion.
            kp = converter.getKeyPair(ckp.decryptKeyPair(decProv));

        } else {

            PEMKeyPair ukp = (PEMKeyPair) object;
            kp = converter.getKeyPair(ukp);

        }

        KeyFactory keyFac = KeyFactory.getInstance("RSA");
        // Round-trips the key through its CRT spec, so the result comes from this RSA KeyFactory;
        // a non-RSA pair fails here.
        RSAPrivateCrtKeySpec privateKey = keyFac.getKeySpec(kp.getPrivate(), RSAPrivateCrtKeySpec.class);

        return keyFac.generatePrivate(privateKey);

    }

    /**
     * Get the CN from certificate subject.
     *
     * @param cert the certificate
     *
     * @return CN if its a valid format, null otherwise
     */
    @SneakyThrows
    public static String getX509CertCN(Certificate cert) {

        // Non-X.509 certificates have no X.500 subject to read, so null is returned.
        if (!(cert instanceof X509Certificate)) {

            return null;

        }

        X509Certificate x509 = (X509Certificate) cert;
        X500Name x500name = new JcaX509CertificateHolder(x509).getSubject();
        // A subject with no CN yields null; when there are several CNs, only the first is used.
        RDN[] cns = x500name.getRDNs(BCStyle.CN);
        if (cns.length == 0) {

            return null;

        }

        RDN cn = cns[0];

        // Returns the first attribute value of that RDN, converted to its string form.
        return IETFUtils.valueToString(cn.getFirst().getValue());

    }

}
