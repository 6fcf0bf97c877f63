/*
 * Generates RSA or DSA key pairs and AES secret keys, signs and verifies with SHA-256 matched to
 * the key's own algorithm, and wraps or unwraps data encryption keys with RSA-OAEP. Key strings
 * are read back in two steps: decode strips PEM armour and Base64-decodes the text, then a
 * KeyFactory parses the bytes as a public or private key. The wrap helpers feed the Base64 methods
 * for data encryption keys. Every JCA failure, apart from a signature that cannot be checked, is
 * rethrown as MessageSecurityException with the cause kept.
 */
package com.solbevo.vdi.messagesecurity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import com.solbevo.vdi.crypto.DestroyableString;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Key handling and signing primitives of message security, on the JCA providers of the runtime.
 * Keys are exchanged as Base64 text of their standard encodings (X.509 for public keys,
 * PKCS#8 for private keys).
 */
public class MessageSecurityBase {

    /** Algorithms of the key pairs used for signing and encryption. */
    public enum KeyPairAlgorithm {
        RSA, DSA
    }

    /** Algorithms of the secret keys used for data encryption. */
    public enum KeyAlgorithm {
        AES
    }

    /**
     * Wrap and unwrap must use this same string, or unwrapping fails with a padding error. OAEP
     * with SHA-256 takes 66 bytes of overhead, so a 2048-bit (256-byte) RSA key can wrap at most
     * 190 bytes.
     */
    private static final String KEY_WRAP_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    public MessageSecurityBase() {
    }

    /**
     * Generates a key pair of the given size and algorithm.
     */
    public KeyPair makeKeyPair(int keySize, KeyPairAlgorithm algorithm) throws MessageSecurityException {
        try {
            // The enum constant's name is used as the JCA algorithm name. A size the provider
            // rejects throws InvalidParameterException, a subclass of IllegalArgumentException,
            // which is why the catch includes that type.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm.name());
            generator.initialize(keySize);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new MessageSecurityException("Unable to generate " + algorithm + " key pair of size "
                    + keySize + ": " + e.getMessage(), e);
        }
    }

    /**
     * Generates a secret key of the given size in bits.
     */
    public SecretKey makeSecretKey(int keySize, KeyAlgorithm algorithm) throws MessageSecurityException {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(algorithm.name());
            // AES accepts 128, 192 or 256 bits. Any other size ends in the
            // IllegalArgumentException branch.
            generator.init(keySize);
            return generator.generateKey();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new MessageSecurityException("Unable to generate " + algorithm + " key of size "
                    + keySize + ": " + e.getMessage(), e);
        }
    }

    /**
     * Signs data with the private key, using SHA-256 with the key's algorithm.
     */
    public byte[] sign(byte[] data, PrivateKey key) throws MessageSecurityException {
        try {
            // The algorithm comes from the key itself, so an RSA key signs with SHA256withRSA and
            // a DSA key with SHA256withDSA.
            Signature signature = Signature.getInstance(signatureAlgorithm(key));
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new MessageSecurityException("Unable to sign: " + e.getMessage(), e);
        }
    }

    /**
     * Verifies a signature made by {@link #sign(byte[], PrivateKey)}; false if it does not match.
     */
    public boolean verify(byte[] data, byte[] signatureBytes, PublicKey key) throws MessageSecurityException {
        try {
            Signature signature = Signature.getInstance(signatureAlgorithm(key));
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(signatureBytes);
        } catch (java.security.SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new MessageSecurityException("Unable to verify: " + e.getMessage(), e);
        }
    }

    /**
     * Wraps a data encryption key with the public encryption key of its recipient.
     *
     * @return the wrapped key as Base64 text
     */
    public String wrapDataEncryptionKey(PublicKey key, DestroyableString dataKey) throws MessageSecurityException {
        try {
            // A MessageSecurityException from wrapKey passes through unchanged. Only other
            // failures, such as one raised while reading dataKey, get the generic message.
            return Base64.getEncoder().encodeToString(wrapKey(dataKey.getBytes(), key));
        } catch (MessageSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageSecurityException("Unable to wrap data encryption key: " + e.getMessage(), e);
        }
    }

    /**
     * Unwraps a data encryption key wrapped for the owner of the private key.
     */
    public DestroyableString unwrapDataEncryptionKey(String wrappedKey, PrivateKey key) throws MessageSecurityException {
        try {
            // This uses the basic Base64 decoder, not the MIME decoder used by decode. Line breaks
            // or stray characters in wrappedKey therefore make decoding fail.
            return DestroyableString.from(unwrapKey(Base64.getDecoder().decode(wrappedKey), key));
        } catch (MessageSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageSecurityException("Unable to unwrap data encryption key: " + e.getMessage(), e);
        }
    }

    /**
     * Returns raw cipher bytes. The public methods above handle Base64 and the exception wording.
     */
    byte[] wrapKey(byte[] data, PublicKey key) throws MessageSecurityException {
        try {
            Cipher cipher = Cipher.getInstance(KEY_WRAP_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new MessageSecurityException("Unable to wrap key: " + e.getMessage(), e);
        }
    }

    byte[] unwrapKey(byte[] data, PrivateKey key) throws MessageSecurityException {
        try {
            Cipher cipher = Cipher.getInstance(KEY_WRAP_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new MessageSecurityException("Unable to unwrap key: " + e.getMessage(), e);
        }
    }

    /**
     * JCA names elliptic-curve signatures SHA256withECDSA, so "EC" is mapped explicitly. Every
     * other key algorithm is appended as it is, e.g. "DSA" becomes "SHA256withDSA".
     */
    private static String signatureAlgorithm(Key key) {
        String algorithm = key.getAlgorithm();
        if ("EC".equals(algorithm)) {
            return "SHA256withECDSA";
        }
        return "SHA256with" + algorithm;
    }

    /**
     * The output can be passed back through stringToPublicKey or stringToPrivateKey, provided the
     * matching KeyPairAlgorithm is supplied.
     */
    public static String keyToString(Key key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static PrivateKey bytesToPrivateKey(byte[] encoded, KeyPairAlgorithm algorithm) throws MessageSecurityException {
        try {
            // The bytes must be PKCS#8. A wrong format or a key of a different algorithm throws
            // InvalidKeySpecException, which is reported as an invalid private key.
            return KeyFactory.getInstance(algorithm.name()).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new MessageSecurityException("Invalid " + algorithm + " private key: " + e.getMessage(), e);
        }
    }

    public static PublicKey bytesToPublicKey(byte[] encoded, KeyPairAlgorithm algorithm) throws MessageSecurityException {
        try {
            // The bytes must be an X.509 SubjectPublicKeyInfo. A key of the wrong algorithm or
            // format is reported as an invalid public key.
            return KeyFactory.getInstance(algorithm.name()).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new MessageSecurityException("Invalid " + algorithm + " public key: " + e.getMessage(), e);
        }
    }

    public static PublicKey stringToPublicKey(String keyString, KeyPairAlgorithm algorithm) throws MessageSecurityException {
        return bytesToPublicKey(decode(keyString), algorithm);
    }

    public static PrivateKey stringToPrivateKey(String keyString, KeyPairAlgorithm algorithm) throws MessageSecurityException {
        return bytesToPrivateKey(decode(keyString), algorithm);
    }

    static byte[] decode(String keyString) throws MessageSecurityException {
        // A missing key gets its own message rather than a NullPointerException from replaceAll.
        if (keyString == null) {
            throw new MessageSecurityException("No key");
        }
        try {
            // PEM armour lines ("-----BEGIN ...-----") are dropped, the rest is Base64.
            String body = keyString.replaceAll("-----[^-]*-----", "").trim();
            // The MIME decoder ignores line separators and other characters outside the Base64
            // alphabet. A multi-line PEM body therefore decodes once the armour lines are removed.
            return Base64.getMimeDecoder().decode(body.getBytes(StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException e) {
            throw new MessageSecurityException("Key is not Base64: " + e.getMessage(), e);
        }
    }
}
