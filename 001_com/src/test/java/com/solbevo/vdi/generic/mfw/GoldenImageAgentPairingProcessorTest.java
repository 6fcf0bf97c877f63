/*
 * Sends a pairing message through a GoldenImageAgentPairingProcessor whose record lookup is
 * overridden to return one golden image. The record reports a pre-pairing public key and no
 * pairing helper key, and it writes any key it is given into stored. The message carries a GUID, a
 * nonce, a new helper public key and that key's proof. Nothing in it is made with the pre-pairing
 * private key, and stored must stay null.
 */
package com.solbevo.vdi.generic.mfw;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.UnManagedMachineInformation;
import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.junit.jupiter.api.Test;

import standin.keyvault.KeyVaultStandIn;

/**
 * The golden image pairing message on the key vault of this process, for a golden image record
 * that holds a pre-pairing key and no pairing helper key yet.
 */
class GoldenImageAgentPairingProcessorTest {

    @Test
    void unsignedRequestStoresNoPairingHelperKey() throws Exception {
        try (InMemoryLdap ldap = new InMemoryLdap()) {
            assertTrue(KeyVaultStandIn.start());
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair prePairing = generator.generateKeyPair();
            KeyPair pairingHelper = generator.generateKeyPair();
            // A one-element array, because the anonymous class can only capture effectively final
            // locals but may still change an element.
            String[] stored = new String[1];
            UnManagedMachineInformation goldenImage = new UnManagedMachineInformation(null, "cn=gi1,ou=servers," + InMemoryLdap.LOCAL) {
                @Override
                public String getPublicKey() {
                    // getEncoded of an RSA public key gives its X.509 SubjectPublicKeyInfo form,
                    // returned here in Base64.
                    return Base64.getEncoder().encodeToString(prePairing.getPublic().getEncoded());
                }

                @Override
                public String getPairingHelperPublicKey() {
                    // null means no helper key is on the record yet.
                    return null;
                }

                @Override
                public boolean updatePairingHelperKey(String phPublicKey) {
                    stored[0] = phPublicKey;
                    return true;
                }
            };
            GoldenImageAgentPairingProcessor processor = new GoldenImageAgentPairingProcessor() {
                @Override
                protected MachineInformation fetchGoldenImageRecord(String goldenImageUuid) {
                    return goldenImage;
                }
            };
            // the proof of possession: the key's signature of the SHA-256 digest of GUID and nonce
            Signature proof = Signature.getInstance("NONEwithRSA");
            proof.initSign(pairingHelper.getPrivate());
            // NONEwithRSA pads and signs the bytes it is given without hashing them. Wrapping the
            // SHA-256 digest of gi1n1 (GUID gi1 followed by nonce n1) in a DigestInfo therefore
            // gives the same signature SHA256withRSA would produce over those bytes.
            proof.update(new DigestInfo(new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256"),
                    MessageDigest.getInstance("SHA-256").digest("gi1n1".getBytes(StandardCharsets.UTF_8))).getEncoded());
            PropertyBag req = new PropertyBag();
            req.addBinary("golden-image-guid", "gi1".getBytes(StandardCharsets.UTF_8));
            req.addBinary("nonce", "n1".getBytes(StandardCharsets.UTF_8));
            // Raw encoded bytes here, unlike the Base64 text from getPublicKey.
            req.addBinary("phs-public-key", pairingHelper.getPublic().getEncoded());
            req.addBinary("phs-pop-blob", proof.sign());

            processor.processAgentPairingMessage(req, new PropertyBag());

            assertNull(stored[0]);
        }
    }
}
