/*
 * Runs CommonCertificateManager against a KeyVault replaced by a dynamic proxy that keeps
 * certificates in a map from certificate to friendly name. Renewal timing is steered through the
 * rollover setting in SslUtils, which is process-wide, so it is saved first and restored in
 * finally. Each freshenCertificates call returns the certificates currently published for the
 * subject. The test checks them against the map through creation, repeated calls, a pending
 * successor, promotion and then purge.
 */
package com.solbevo.vdi.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * Certificate renewal in a key vault store: a certificate is made, a pending successor is made
 * when it nears its end, the successor replaces it later, and purging removes what was made.
 */
class CommonCertificateManagerTest {

    /** Certificates of the store "Store" by friendly name, as the key vault keeps them. */
    private final Map<X509Certificate, String> vault = new HashMap<>();

    @Test
    void certificateIsCreatedRenewedAndPurged() throws Exception {
        // An anonymous subclass whose instance initializer swaps vaultInstance for the fake before
        // any call; 10 is the validity in days, as the 40-day check below shows with a 30-day
        // rollover.
        CommonCertificateManager manager = new CommonCertificateManager(Thumbprint.Algorithm.SHA_256, "Store", 1024,
                10, "Endpoint", "PendingEndpoint") {
            {
                vaultInstance = fakeVault();
            }
        };
        int advance = SslUtils.getManagedCertificateAdvanceRollOver();
        try {
            // With 30 rollover days a new certificate lives 10 + 30 = 40 days, so it is not yet
            // within the rollover window.
            SslUtils.setManagedCertificateAdvanceRollOver(30);
            List<?> first = manager.freshenCertificates("rcx/cs1");
            assertEquals(1, first.size());
            X509Certificate active = only("Endpoint");
            assertEquals("CN=rcx/cs1", active.getSubjectX500Principal().getName());
            // made for the validity period plus the rollover days: 40 days, more than 30 left
            assertEquals(40, TimeUnit.MILLISECONDS.toDays(active.getNotAfter().getTime() - active.getNotBefore().getTime()));
            // Nothing is due, so a second call publishes the same single certificate without
            // making another.
            assertEquals(first, manager.freshenCertificates("rcx/cs1"));

            // within the rollover period a pending certificate is made and both are published
            SslUtils.setManagedCertificateAdvanceRollOver(60);
            List<?> both = manager.freshenCertificates("rcx/cs1");
            assertEquals(2, both.size());
            // The active certificate keeps first place and the pending one follows it.
            assertEquals(first.get(0), both.get(0));
            // A repeat returns the same pair, so the pending certificate is made only once.
            assertEquals(both, manager.freshenCertificates("rcx/cs1"), "not yet half way through the period");

            // half way through the period the pending certificate becomes the active one
            SslUtils.setManagedCertificateAdvanceRollOver(100);
            List<?> renewed = manager.freshenCertificates("rcx/cs1");
            // Only the former pending certificate is published now.
            assertEquals(both.subList(1, 2), renewed);
            // The old active certificate is gone and the promoted one remains as the single entry.
            assertEquals(1, vault.size());

            manager.purgeCertificates("rcx/cs1");
            assertTrue(vault.isEmpty());
            // Thumbprints read after the purge find nothing for the subject.
            assertTrue(manager.getCertificateThumbprints("rcx/cs1", false).isEmpty());
        } finally {
            SslUtils.setManagedCertificateAdvanceRollOver(advance);
        }
    }

    /**
     * Fails unless exactly one stored certificate has the given friendly name.
     */
    private X509Certificate only(String friendlyName) {
        List<X509Certificate> found = new ArrayList<>();
        vault.forEach((cert, name) -> {
            if (name.equals(friendlyName)) {
                found.add(cert);
            }
        });
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * The key vault calls the manager makes, on the map.
     */
    private KeyVault fakeVault() {
        // Dispatches on method name alone and reads arguments by position; any call not modelled
        // here throws, so an unexpected vault call fails the test.
        return (KeyVault) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {KeyVault.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addSelfSignedCertificate": {
                            // args[0] is the subject, args[3] the validity in days and args[4] the
                            // friendly name; the new certificate is also the return value.
                            X509Certificate cert = selfSigned((String) args[0], (Integer) args[3]);
                            vault.put(cert, (String) args[4]);
                            return cert;
                        }
                        case "getEndEntityCertificates": {
                            List<Certificate> certs = new ArrayList<>();
                            vault.forEach((cert, name) -> {
                                // Filters by friendly name in args[0] and, when a third argument
                                // is given, by subject in args[2] compared as CN=subject.
                                if (name.equals(args[0]) && (args.length < 3
                                        || cert.getSubjectX500Principal().getName().equals("CN=" + args[2]))) {
                                    certs.add(cert);
                                }
                            });
                            return certs.toArray(new Certificate[0]);
                        }
                        case "setFriendlyName":
                            // Because the map is keyed by certificate, put replaces the old
                            // friendly name, which is how a pending certificate becomes the active
                            // one.
                            vault.put((X509Certificate) args[0], (String) args[2]);
                            return null;
                        case "removeCertificate":
                            vault.remove(args[0]);
                            return null;
                        case "purgeInvalidCertificates":
                            // Drops entries whose notAfter is already past; certificates made here
                            // start now, so none qualify during the test.
                            vault.keySet().removeIf(c -> c.getNotAfter().before(new Date()));
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * Uses a fresh 1024-bit RSA key per certificate, valid from now for the given number of days.
     */
    private static X509Certificate selfSigned(String subject, int days) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair key = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=" + subject);
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.nanoTime()), new Date(now), new Date(now + TimeUnit.DAYS.toMillis(days)),
                name, key.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
    }
}
