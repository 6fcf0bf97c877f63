/*
 * Drives NativeKeyVault against the vault service that KeyVaultStandIn.start() brings up once for
 * the class. One test creates a key pair under a master key, then reads it back, proves
 * possession, signs and deciphers with it. Another finds a self-signed certificate by friendly
 * name and store, signs with its stored key, and sees it gone after removal. The last turns
 * transform strings into specs and property bags. Every vault call depends on the start in start()
 * having succeeded first.
 */
package com.solbevo.vdi.orchestratorj.keyvault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.keyvault.KeyVaultStandIn;

/**
 * The key vault's job as the program uses it: NativeKeyVault's calls reach the vault service on
 * "[local]KeyVault" (here the stand-in the launcher registers).
 */
class KeyVaultJobTest {

    /**
     * The vault signs this text as proof of holding the private key, and the test checks that
     * proof with the returned public key, so both sides must encode it as UTF-8.
     */
    private static final String MESSAGE = "golden-image-uuid|nonce";
    /**
     * DATA is signed, verified and sent through RSA encryption. At 22 bytes it is well under the
     * PKCS#1 v1.5 limit of 256 - 11 = 245 bytes for a 2048-bit key.
     */
    private static final byte[] DATA = "flattened-json|command".getBytes(StandardCharsets.UTF_8);

    private final KeyVault vault = new NativeKeyVault();

    /**
     * The assertion stops the class at once if the service cannot start, instead of each test
     * failing on its first vault call.
     */
    @BeforeAll
    static void start() {
        assertTrue(KeyVaultStandIn.start());
    }

    /**
     * Padding may be null, which is how the signing calls pass it. decipher passes PKCS1Padding to
     * match the local Cipher that encrypted the data.
     */
    private static KeyVaultTransform rsa(KeyVaultTransform.RsaPadding padding) throws KeyVaultException {
        KeyVaultTransform transform = new KeyVaultTransform(KeyVaultTransform.EncryptionName.RSA, null, null, padding);
        transform.setHashAlgorithmName(KeyVaultTransform.HashAlgorithmName.SHA256);
        return transform;
    }

    @Test
    void keyPairUnderMasterProvesSignsAndDeciphers() throws Exception {
        // addMaster reports success with a positive number. The pair must be added after it, since
        // adding a pair under an unknown master throws, as checked at the end.
        assertTrue(vault.addMaster("job-master") > 0);
        int gen = vault.addKeyPair(2048, "job-pair", "job-master");
        KeyName name = new KeyName("job-pair");
        // latest(name) must report the generation that addKeyPair returned, which ties the name to
        // the pair just made.
        assertEquals(gen, vault.latest(name));

        PublicKeyWithProof request = new PublicKeyWithProof(name, MESSAGE, KeyVaultTransform.HashAlgorithmName.SHA256);
        // getPublic fills the request in place and returns 0. Afterwards getKey() holds the
        // X.509-encoded public key and getProof() holds a SHA-256 RSA signature over MESSAGE.
        assertEquals(0, vault.getPublic(request));
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(request.getKey()));
        assertEquals(publicKey, vault.getPublicKey(name));
        Signature proof = Signature.getInstance("SHA256withRSA");
        proof.initVerify(publicKey);
        proof.update(MESSAGE.getBytes(StandardCharsets.UTF_8));
        assertTrue(proof.verify(request.getProof()));

        // The signature must verify for DATA, and must fail with KeyVaultException for any other
        // bytes.
        byte[] signature = vault.generateSignature("job-pair", DATA, rsa(null));
        vault.verifySignature(name, DATA, signature, rsa(null));
        assertThrows(KeyVaultException.class, () -> vault.verifySignature(name, "other".getBytes(), signature, rsa(null)));

        // Encrypts locally with PKCS#1 v1.5 padding, so decipher must be told the same padding to
        // recover DATA.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        assertArrayEquals(DATA, vault.decipher(name, cipher.doFinal(DATA), rsa(KeyVaultTransform.RsaPadding.PKCS1Padding)));

        // For unknown names, exists is false, signing throws, and a pair under a master that does
        // not exist is refused.
        assertFalse(vault.exists(new KeyName("no-such-key")));
        assertThrows(KeyVaultException.class, () -> vault.generateSignature("no-such-key", DATA, rsa(null)));
        assertThrows(KeyVaultException.class, () -> vault.addKeyPair(2048, "orphan-pair", "no-such-master"));
    }

    @Test
    void selfSignedCertificateFoundByFriendlyName() throws Exception {
        X509Certificate made = (X509Certificate) vault.addSelfSignedCertificate("CN=abc.certsso.example.com",
                KeyVault.SignatureAlgorithm.RSA_SHA256RSA, 2048, 30, "job-cert", "Job Store", false);
        // Lookup needs both the friendly name and the store. The same name in another store yields
        // an empty array, and the counts show one valid certificate.
        Certificate[] found = vault.getEndEntityCertificates("job-cert", "Job Store", "abc", null);
        assertArrayEquals(new Certificate[] {made}, found);
        assertEquals(0, vault.getEndEntityCertificates("job-cert", "Other Store").length);
        assertEquals(1, vault.getCertificateCounts("job-cert", "Job Store").valid);

        // Signing with getCertificateKey and verifying with the certificate proves the stored
        // private key matches the certificate's public key.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(vault.getCertificateKey(made, "Job Store"));
        signer.update(DATA);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(made);
        verifier.update(DATA);
        assertTrue(verifier.verify(signer.sign()));

        // Once the certificate is removed, asking for its chain by name throws.
        vault.removeCertificate(made, "Job Store");
        assertThrows(KeyVaultException.class, () -> vault.getCertificateChain("job-cert", "Job Store"));
    }

    @Test
    void transformSpecificationsFollowTheAlgorithm() throws Exception {
        // "RSA" alone becomes ECB with no padding, and lowercase "aes/gcm" is accepted. OAEP
        // padding with AES, and DES as an algorithm, are both rejected.
        assertEquals("RSA/ECB/NoPadding", new KeyVaultTransform("RSA").toSpec());
        assertEquals("2", new KeyVaultTransform("RSA/ECB/PKCS1Padding").toPropertyBag().get("XF_RSA_PADDING", null));
        assertEquals("ChainingModeGCM", new KeyVaultTransform("aes/gcm").toPropertyBag().get("XF_CHAIN_MODE", null));
        assertThrows(KeyVaultException.class, () -> new KeyVaultTransform("AES/CBC/OAEPPadding"));
        assertThrows(KeyVaultException.class, () -> new KeyVaultTransform("DES"));
    }
}
