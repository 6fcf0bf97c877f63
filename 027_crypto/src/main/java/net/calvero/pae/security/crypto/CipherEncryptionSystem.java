/*
 * Implements one encryption scheme per instance, fixed by algorithm, transformation, key length
 * and IV length. Each cipher call derives the key afresh from the Key's material and builds a new
 * Cipher; the random source is the only state instances share. encrypt and decrypt frame data as
 * Base64 of IV plus cipher output and report any failure as null after a debug log, and putData
 * and getData are the same operations in text form.
 */
package net.calvero.pae.security.crypto;

import com.solbevo.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encryption scheme over a JCA cipher. The cipher key is the SHA-256 digest of the key
 * material, cut to the cipher's key length. The text form is Base64 of a fresh random IV followed
 * by the cipher output; GCM ciphers also authenticate the key's authData.
 */
class CipherEncryptionSystem implements EncryptionSystem {

    private static final Logger log = Logger.getLogger(CipherEncryptionSystem.class);

    private static final int GCM_TAG_BITS = 128;

    /**
     * One shared source of fresh IVs for every scheme instance.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String algorithm;
    private final String transformation;
    private final int keyBytes;
    private final int ivBytes;

    CipherEncryptionSystem(final String algorithm, final String transformation, final int keyBytes,
            final int ivBytes) {
        this.algorithm = algorithm;
        this.transformation = transformation;
        this.keyBytes = keyBytes;
        this.ivBytes = ivBytes;
    }

    @Override
    public byte[] encrypt(final Key key, final byte[] plainText) {
        try {
            final byte[] iv = new byte[ivBytes];
            RANDOM.nextBytes(iv);
            final byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText);
            // IV first, then cipher output. For example, AES-GCM on 5 bytes gives 12 + 5 + 16 tag
            // = 33 bytes, or 44 Base64 characters, and DES-CBC gives 8 + 8 = 16 bytes, or 24
            // characters.
            final byte[] all = Arrays.copyOf(iv, iv.length + out.length);
            System.arraycopy(out, 0, all, iv.length, out.length);
            return Base64.getEncoder().encode(all);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.debug("encrypt failed with " + transformation + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public byte[] decrypt(final Key key, final String cipherText) {
        try {
            // Trimmed first because the Base64 decoder rejects surrounding whitespace; bad Base64
            // throws IllegalArgumentException and ends as null.
            final byte[] all = Base64.getDecoder().decode(cipherText.trim());
            // Shorter than an IV is refused here; a value of exactly the IV length goes on with
            // empty cipher input.
            if (all.length < ivBytes) {
                return null;
            }
            final byte[] iv = Arrays.copyOf(all, ivBytes);
            return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(all, ivBytes, all.length - ivBytes);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.debug("decrypt failed with " + transformation + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public String putData(final Key key, final byte[] data) {
        final byte[] cipherText = encrypt(key, data);
        return cipherText == null ? null : new String(cipherText, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] getData(final Key key, final String reference) {
        return decrypt(key, reference);
    }

    private Cipher cipher(final int mode, final Key key, final byte[] iv) throws GeneralSecurityException {
        if (key.value == null) {
            throw new GeneralSecurityException("no key material for " + key.getName());
        }
        // The raw key bytes are zeroed once hashed, and because SecretKeySpec copies its bytes the
        // digest can be zeroed too.
        final byte[] material = EncryptionUtility.charsToBytes(key.value);
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(material);
        Arrays.fill(material, (byte) 0);
        // Takes the first keyBytes of the 32-byte digest: all 32 for AES, 24 for DESede and 8 for
        // DES.
        final SecretKeySpec secret = new SecretKeySpec(digest, 0, keyBytes, algorithm);
        Arrays.fill(digest, (byte) 0);
        final Cipher cipher = Cipher.getInstance(transformation);
        if (transformation.contains("/GCM/")) {
            cipher.init(mode, secret, new GCMParameterSpec(GCM_TAG_BITS, iv));
            // Additional data must be added after init and before doFinal, and decryption succeeds
            // only with the same authData that was used to encrypt.
            if (key.authData != null) {
                cipher.updateAAD(key.authData);
            }
        } else {
            cipher.init(mode, secret, new IvParameterSpec(iv));
        }
        return cipher;
    }
}
