package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.swiftmq.FileBasedCertificateManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

/**
* Has utility methods to create, update and delete an X509 certificate and secret key
* pair. Also has methods to create public/private RSA and EC keypairs.
*/
public class CertificateUtilsForLinuxAgent implements FileBasedCertificateManager.ICertificateUtils {


    private static final Logger log = Logger.getLogger(CertificateUtilsForLinuxAgent.class);
    /**
     * Default lifetime in days; 100 days is 8,640,000,000 ms when passed to generateCertificate
     * with TimeUnit.DAYS.
     */
    public static final int CERT_VALIDITY_DAYS = 100;
    public static final String CN_PREFIX = "cn=";  // relative distinguished name prefix for hostnames

    private static final int KEY_SIZE = 2048;
    private static final String KEYPAIR_ALGORITHM = "RSA";
    private static final String KEYPAIR_EC_ALGORITHM = "EC";

    public static final String SIGNING_ALGORITHM = "SHA256withRSA";
    private static final CertificateUtilsForLinuxAgent instance = new CertificateUtilsForLinuxAgent();

    public static CertificateUtilsForLinuxAgent getInstance() {
        return instance;
    }

    /**
     * Prepares an ID out of a certificate subject by lower-casing it and
     * stripping a leading CN prefix.
     * @param subject Subject name or <code>null</code>
     * @return The ID without the CN prefix, or <code>null</code>
     */
    public static String subjectToId(String subject) {
        if (subject == null) {
            return null;
        }
        // The text is lower-cased before the prefix test, so "CN=Host1" is matched by the
        // lower-case prefix and yields "host1".
        subject = subject.toLowerCase();
        if (subject.startsWith(CN_PREFIX)) {
            return subject.substring(CN_PREFIX.length());
        }
        return subject;
    }

    /**
     * Builds a PKCS#10 request for the key pair, signed with its private key through the Bouncy
     * Castle provider. The template string goes into a critical extension inside the
     * extension-request attribute.
     */
    public static PKCS10CertificationRequest generateCertificateSigningRequest(String subject, KeyPair pair,String signalg, String template)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, OperatorCreationException, IOException {
        PrivateKey privateKey = pair.getPrivate();
        PublicKey publicKey = pair.getPublic();
        X500NameBuilder x500NameBuild = new X500NameBuilder();
        // A null or empty subject leaves an empty distinguished name in the request.
        X500Name x500Name = x500NameBuild.build();
        if (!StringUtils.isEmpty(subject)) {
            x500Name = new X500Name(subject);
        }

        PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(x500Name, SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
        ExtensionsGenerator extGen = new ExtensionsGenerator();
        // The extension is marked critical, so a CA that does not understand this OID must reject
        // the request instead of ignoring the template.
        extGen.addExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2"), true, new  DERIA5String(template));
        builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());

        JcaContentSignerBuilder jcaContentSignerBuilder = new JcaContentSignerBuilder(signalg);
        jcaContentSignerBuilder.setProvider(JCA.getBouncyCastleProviderName());
        ContentSigner contentSigner = jcaContentSignerBuilder.build(privateKey);

        PKCS10CertificationRequest csr = builder.build(contentSigner);
        return csr;
    }




    /**
     * Adds a certificate ans it's private key to a new keystore
     *
     * @param kp    Keypair for the certificate
     * @param cert  X509 Certificate
     * @param alias Alias under which this certificate is stored
     * @param keyStorePassword The password to secure the key store
     */
    public KeyStore addCertificateToKeystore(KeyPair kp, X509Certificate cert, String alias, KeyStore.PasswordProtection keyStorePassword)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        return addCertificateToKeystore(null, kp, cert, alias, keyStorePassword);
    }

    /**
     * Adds a certificate and its private key to a keystore
     *
     * @param ks    Keystore to use. 
     * @param kp    Keypair for the certificate
     * @param cert  X509 Certificate
     * @param alias Alias under which this certificate is stored
     * @param keyStorePassword The password to secure the key store
     *
     * @return  the KeyStore  used
     */
    public KeyStore addCertificateToKeystore(KeyStore ks, KeyPair kp, X509Certificate cert, String alias, KeyStore.PasswordProtection keyStorePassword)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // A null keystore means a new, empty BCFKS store; load(null, null) must run before any
        // other call, or the store reports that it is not initialized.
        if (ks == null ) {
            ks = JCA.newKeyStore("BCFKS");
            ks.load(null, null);
        }
        // If the alias already has a chain, the certificate is appended at the end, so chain[0]
        // stays the first certificate ever stored there. getKeyPairFromKeyStore takes its public
        // key from chain[0].
        Certificate[] ca = ks.getCertificateChain(alias);
        if (ca == null || ca.length == 0) {
            ca = new Certificate[]{cert};
        }
        else {
           ca = ArrayUtils.addAll(ca, new Certificate[]{cert});
        }

        // The whole entry is rewritten with kp's private key, replacing any key stored under the
        // alias before, and it is protected with the keystore password.
        ks.setKeyEntry(alias, kp.getPrivate(), keyStorePassword.getPassword(), ca);
        return ks;
    }

    /**
     * Removes a certificate from the PrivateKeyEntry (public key and private key pair).
     * The remaining chain is re-inserted with the private key; the last certificate
     * of a chain is never removed.
     *
     * @param ks  the KeyStore object
     * @param alias the alias to delete the certificate
     * @param cert the certificate to delete
     * @param keyStorePassword The password to secure the key store
     * @throws KeyStoreException if the entry is not a private key entry
     */
    public void deleteCertificateFromKeyStore(KeyStore ks, String alias, Certificate cert, KeyStore.PasswordProtection keyStorePassword)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        KeyStore.Entry entry = ks.getEntry(alias, keyStorePassword);
        // A missing alias gives a null entry, which also ends in the KeyStoreException below.
        if (entry instanceof KeyStore.PrivateKeyEntry) {
            KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry)entry;
            Certificate[] chain = pke.getCertificateChain();
            // Certificates are matched with equals(); removeElement drops only the first match. A
            // certificate that is not in the chain leaves the entry untouched.
            int index = ArrayUtils.indexOf(chain, cert);
            if (index != -1) {
                chain  = ArrayUtils.removeElement(chain, cert);

                // Delete a certificate or certificate chain is NOT allowed,
                // because BC keyStore need at least one certificate in private key entry, or the keystore can't be loaded from a file
                if (!ArrayUtils.isEmpty(chain)) {
                    ks.setKeyEntry(alias, pke.getPrivateKey(), keyStorePassword.getPassword(), chain);
                } else {
                    log.info("Skip to delete the certificate in " + alias + " to avoid deleting private key.");
                }
            }
        } else {
            throw new KeyStoreException("Entry is not a private key entry");
        }
    }

     /**
     * Deletes the whole entry, including its certificates, stored under the alias.
     * @param ks keyStore
     * @param alias remove certificates from this alias
     * @throws KeyStoreException
     */
    public void deleteCertificatesFromKeyStore(KeyStore ks, String alias)
        throws KeyStoreException {
            // Removes the private key together with all certificates under the alias; there is no
            // guard like the one in deleteCertificateFromKeyStore.
            ks.deleteEntry(alias);
    }

     /**
     * Generates a new Certificate for the given subject (DN) using the supplied keypair. The
     * resulting certificate is valid for the specified amount of time.
     *
     * @param dn       The distinguished name for which this certificate is issued
     * @param pair     The public/private key pair to be associated with this certificate
     * @param interval The lifetime of the certificate
     * @param intervalUnits The units for the specified lifetime
     * @return The certificate just generated
     * @throws GeneralSecurityException If certificate generation fails
     * @throws IOException              If certificate generation fails
     */
    public X509Certificate generateCertificate(String dn, KeyPair pair, int interval, TimeUnit intervalUnits)
            throws GeneralSecurityException, IOException {
         // Determine effective starting and ending dates for the new certificate
        Date from = new Date();
        // interval is converted with the given unit, e.g. 2 HOURS gives from + 7,200,000 ms.
        Date to = new Date(from.getTime() + intervalUnits.toMillis(interval));
        return generateCertificateWithValidity(dn, pair, from, to, SIGNING_ALGORITHM);
    }

    private X509Certificate generateCertificateWithValidity(String dn, KeyPair pair, Date from, Date to, String algorithm) throws GeneralSecurityException, IOException {
        X500Name dnName = new X500Name(dn);
        // Issuer and subject are the same name, and the certificate is signed with the pair's own
        // private key, so it is self-signed. The serial is the current time in milliseconds.
        X509v1CertificateBuilder certBuilder = new X509v1CertificateBuilder(dnName, BigInteger.valueOf(System.currentTimeMillis()), from, to, dnName, SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        ContentSigner signer = null;
        try {
            signer = new JcaContentSignerBuilder(algorithm).setProvider(JCA.getBouncyCastleProviderName()).build(pair.getPrivate());
        } catch (OperatorCreationException e) {
            log.error("Could not create Content Signer" + e);
            throw new GeneralSecurityException("Could not create Content Signer", e);
        }
        X509CertificateHolder certHolder = certBuilder.build(signer);
        // The holder is turned back into a JCA X509Certificate through the Bouncy Castle provider.
        return new JcaX509CertificateConverter().setProvider(JCA.getBouncyCastleProviderName()).getCertificate(certHolder);
    }

    /**
     * @return A key pair, of default key size
     * @throws NoSuchAlgorithmException If the key pair makeup/format is unknown
     */
    public KeyPair generateKeypair()
            throws NoSuchAlgorithmException {
        // RSA with KEY_SIZE, 2048 bits.
        return generateKeypair(KEY_SIZE);
    }

    /**
     * Generates a new Key pair of the specified Key size.
     *
     * @param keySize The size to use for the key pair
     * @return The generated KeyPair
     * @throws NoSuchAlgorithmException If the specified algorithm is not found
     */
    public KeyPair generateKeypair(int keySize)
            throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = JCA.newKeyPairGenerator(KEYPAIR_ALGORITHM);
        keyGen.initialize(keySize, JCA.newSecureRandom());
        return keyGen.generateKeyPair();
    }

    /**
     *
     * @param curve which curve to generate key pair
     * @return the generated key pair
     * @throws NoSuchAlgorithmException If the specified algorithm is not found
     * @throws InvalidAlgorithmParameterException if curve param is invalid
     */
    public KeyPair generateECKeyPair(String curve)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyPairGenerator keyGen = JCA.newKeyPairGenerator(KEYPAIR_EC_ALGORITHM);
        // A null or blank curve name falls back to secp256r1; any other name is trimmed and passed
        // on as is.
        String curveName = curve == null || curve.trim().isEmpty() ? "secp256r1" : curve.trim();
        keyGen.initialize(new ECGenParameterSpec(curveName),
                          JCA.newSecureRandom());
        return keyGen.generateKeyPair();
    }


    /**
     * Extract the certificate chain stored under the alias.
     *
     * @return Array of the certificates in the chain
     * @throws KeyStoreException if keystore certificate read fails
     */
    @Override
    public Certificate[] getCertificatesFromKeystore(KeyStore ks, String alias) throws KeyStoreException {
        Certificate ca[];
        ca = ks.getCertificateChain(alias);
        // getCertificateChain returns null for a missing alias and for an entry without a private
        // key, so both cases throw here.
        if (ca == null) {
             throw new KeyStoreException("Expected 1 certificate in store, found none");
        } 
        return ca;
    }

    /**
     * Extract key pair from existing keystore entry
     *
     * @return KeyPair (key and certificate)
     * @throws KeyStoreException entry not present in keystore or read fails
     */
    @Override
    public KeyPair getKeyPairFromKeyStore(KeyStore ks, String alias, KeyStore.PasswordProtection keyStorePassword)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        KeyStore.Entry entry = ks.getEntry(alias, keyStorePassword);
        if (entry instanceof KeyStore.PrivateKeyEntry) {
            KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry)entry;
            Certificate[] chain = pke.getCertificateChain();
            // The public key comes from the first certificate of the chain, not from the
            // certificate added last.
            if (chain == null || chain.length == 0) {
                throw new KeyStoreException("No existing certificates in keystore for alias " + alias);
            }
            Certificate cert = chain[0];
            return new KeyPair(cert.getPublicKey(), pke.getPrivateKey());
        } else {
            throw new KeyStoreException("Entry is not a private key entry");
        }
    }

     /**
     * @param ks keystore
     * @param alias certificate name in keystore to check
     * @return a boolean flag to indicate whether a certficate alias exists.
     */
    @Override
    public boolean hasCertificate(KeyStore ks, String alias) throws KeyStoreException {
        return ks.containsAlias(alias);
    }

    /**
     * Moevs the certificate from fromAlias to toAlias
     * @param ks keystore to operate on
     * @param fromAlias current alias that points to certificate/keys
     * @param toAlias new target alias
     * @param keyStorePassword The password to secure the keystore
     * @throws KeyStoreException certificate translation failed
     */
    public void moveCertificateToAlias(KeyStore ks, String fromAlias, String toAlias, KeyStore.PasswordProtection keyStorePassword)
            throws KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException {
        // Checked first so that a missing source alias gives a clear error instead of a null entry
        // passed to setEntry.
        if (!ks.containsAlias(fromAlias)) {
            throw new KeyStoreException("No entry with alias" + fromAlias + " exists in keystore");
        }
        KeyStore.Entry entry = ks.getEntry(fromAlias, keyStorePassword);
        // The copy is written before the source is deleted, so the entry is never absent from the
        // store. An existing entry under toAlias is overwritten.
        ks.setEntry(toAlias, entry, keyStorePassword);
        ks.deleteEntry(fromAlias);
    }

    /**
     * Loads the contents of a keystore file
     * @param path full path to the keystore
     * @return keystore from file
     * @throws KeyStoreException file read failed
     * @throws CertificateException certificate not present in keystore
     * @throws NoSuchAlgorithmException keystore file uses a algoorithm not supported
     */
    @Override
    public KeyStore readKeyStoreFromFile(Path path, KeyStore.PasswordProtection keyStorePassword)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        try {
            KeyStore ks = JCA.newKeyStore("BCFKS");
            // The file must be a BCFKS store protected with the same password that
            // writeKeyStoreToFile used.
            try (InputStream in = Files.newInputStream(path)) {
                ks.load(in, keyStorePassword.getPassword());
            }
            log.debug("Load new BCFKS keystore from file : " + path.toString());
            return ks;
        }
        catch (Exception e) {
            log.error("Failed to read KeyStore from file : " + path.toString() + e.getMessage(), e);
            // The caught exception is rethrown unchanged; precise rethrow keeps it within the
            // declared checked exceptions.
            throw e;
        }
    }


    /**
     * Writes the contents of a keyStore array to a keystore file
     * @param ks The keyStore
     * @param keyStorePassword The password to secure the keystore
     * @param path to the BCFKS file
     */
    public boolean writeKeyStoreToFile(KeyStore ks, KeyStore.PasswordProtection keyStorePassword, Path path) {
        try {
            // Overwrites the file at path. Failures are only logged and reported as false, never
            // thrown.
            try (OutputStream out = Files.newOutputStream(path)) {
                ks.store(out, keyStorePassword.getPassword());
            }
            return true;
        }
        catch (Exception e) {
            log.error("Failed to write KeyStore to file: " + e.getMessage(), e);
        }
        return false;
    }


    /**
     * Extract the email address from a X509 certificate.
     * Looks at the SubjectAlternativeName extension first, then the EMAILADDRESS DN entry.
     * @param cert the X509 certificate
     * @return The email address, or null if none is found
     */
    public String getEmailFromCert(X509Certificate cert) {
        try {
            // Extract the email address from subjectAlternativeName extension
            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> altName : altNames) {
                    Integer nameType = (Integer) altName.get(0);
                    if (nameType == 1) {
                        // type 1 is rfc822Name
                        return (String) altName.get(1);
                    }
                }
            }

            // Extract the email address from subject DN
            X500Principal principal = cert.getSubjectX500Principal();
            String subjectDN = principal.getName(X500Principal.RFC2253,
                    Collections.singletonMap(PKCSObjectIdentifiers.pkcs_9_at_emailAddress.getId(), "EMAILADDRESS"));
            
            // The first component that starts with the prefix wins, and the prefix test is
            // case-sensitive.
            String[] dnComponents = subjectDN.split(",");
            for (String component : dnComponents) {
                if (component.trim().startsWith("EMAILADDRESS=")) {
                    return component.trim().substring("EMAILADDRESS=".length()); 
                }
            }
        } catch(Exception e) {
            log.error("Failed to get email item from certificate. error: " + Utils.printExceptionStack(e));
        }
        return null;
    }
}
