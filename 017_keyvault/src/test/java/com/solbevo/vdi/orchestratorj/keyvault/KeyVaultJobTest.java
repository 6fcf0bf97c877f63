package com.solbevo.vdi.orchestratorj.keyvault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.binaryResp;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The key vault's job on this machine: a key pair kept in the vault's key blob format is read back
 * into Java keys, data is signed with the vault transform's hash and the proof is verified. (The
 * program's NativeKeyVault answers every vault call with "Unimplement ...".)
 */
class KeyVaultJobTest {

    private static final String MESSAGE = "golden-image-uuid|nonce";

    @Test
    void keyStoredAndReadBackSignsAndVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();

        PrivateKey privateKey = KeyVaultBinaryUtils.bytesToPrivateKey(ByteBuffer.wrap(privateBlob((RSAPrivateCrtKey) pair.getPrivate())));
        PublicKeyWithProof proof = new PublicKeyWithProof(new KeyName(KeyVault.NameSpace.SHARED, "pairing"), MESSAGE,
                KeyVaultTransform.HashAlgorithmName.SHA256);
        binaryResp response = new binaryResp();
        response.setByteArray(publicBlob((RSAPublicKey) pair.getPublic()));
        proof.applyResponse(response);
        assertArrayEquals(pair.getPublic().getEncoded(), proof.getKey());

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(privateKey);
        signer.update(MESSAGE.getBytes(StandardCharsets.UTF_8));
        proof.setProof(signer.sign());

        PublicKey readBack = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(proof.getKey()));
        assertTrue(verify(readBack, MESSAGE, proof.getProof()));
        assertFalse(verify(readBack, MESSAGE + "x", proof.getProof()));
        assertFalse(proof.isTrusted());

        PropertyBag bag = new PropertyBag();
        proof.addToBag(bag);
        assertEquals("SHARED\\pairing", bag.get("name", null));
        assertEquals("SHA256", bag.getBag("transform").get("XF_ALGID", null));
    }

    @Test
    void transformSpecificationsFollowTheAlgorithm() throws Exception {
        assertEquals("RSA/ECB/NoPadding", new KeyVaultTransform("RSA").toSpec());
        assertEquals("2", new KeyVaultTransform("RSA/ECB/PKCS1Padding").toPropertyBag().get("XF_RSA_PADDING", null));
        assertEquals("ChainingModeGCM", new KeyVaultTransform("aes/gcm").toPropertyBag().get("XF_CHAIN_MODE", null));
        assertThrows(KeyVaultException.class, () -> new KeyVaultTransform("AES/CBC/OAEPPadding"));
        assertThrows(KeyVaultException.class, () -> new KeyVaultTransform("DES"));
    }

    private static boolean verify(PublicKey key, String message, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(message.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(signature);
    }

    /** Blob header (8 bytes), "RSA2" magic, bit length, public exponent, then the key numbers. */
    private static byte[] privateBlob(RSAPrivateCrtKey k) {
        int bits = k.getModulus().bitLength();
        ByteBuffer b = header(0x32415352, bits, k.getPublicExponent(), 20 + 9 * bits / 16);
        b.put(fixed(k.getModulus(), bits / 8));
        for (BigInteger n : new BigInteger[] {k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(),
                k.getCrtCoefficient()}) {
            b.put(fixed(n, bits / 16));
        }
        return b.put(fixed(k.getPrivateExponent(), bits / 8)).array();
    }

    private static byte[] publicBlob(RSAPublicKey k) {
        int bits = k.getModulus().bitLength();
        return header(0x31415352, bits, k.getPublicExponent(), 20 + bits / 8).put(fixed(k.getModulus(), bits / 8)).array();
    }

    private static ByteBuffer header(int magic, int bits, BigInteger exponent, int size) {
        return ByteBuffer.allocate(size).putLong(0).putInt(magic).putInt(bits).putInt(exponent.intValue());
    }

    private static byte[] fixed(BigInteger n, int size) {
        byte[] raw = n.toByteArray();
        byte[] out = new byte[size];
        int len = Math.min(raw.length, size);
        System.arraycopy(raw, raw.length - len, out, size - len, len);
        return out;
    }
}
