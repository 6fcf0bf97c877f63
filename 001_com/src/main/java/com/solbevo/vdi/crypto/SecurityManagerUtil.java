package com.solbevo.vdi.crypto;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Helpers over the {@link SecurityManager}: text in and out of cipher strings, sealing data for
 * API transport under a shared key, and wrapping keys for other servers. Cipher strings carry a
 * tag, "{tag}..." naming the key that made them. The key operations are done by the local
 * security manager service; the text helpers report its failures as IllegalStateException.
 */
public final class SecurityManagerUtil {

    /** Key of the session secrets of this process. */
    public static final KeyName SESS = new KeyName(SecurityManager.KEYNAME_SESS);
    /** Key of the single sign-on credentials. */
    public static final KeyName SSO = new KeyName(SecurityManager.KEYNAME_SSO);
    /** The cluster master secret. */
    public static final KeySpec CMS_SPEC = new KeySpec(new KeyName(SecurityManager.KEYNAME_CMS));
    /** API transport sealing, scheme 1. */
    public static final KeySpec ASKS_1 = new KeySpec(SecurityManager.KeyType.ASKS, 1);
    /** API transport sealing, scheme 2. */
    public static final KeySpec ASKS_2 = new KeySpec(SecurityManager.KeyType.ASKS, 2);

    static final String SERVICE = "[local]SecurityManager";
    static final String CMD_SEAL = "Seal";
    static final String CMD_UNSEAL = "Unseal";
    static final String CMD_WRAP_KEY = "WrapKey";
    static final String CMD_UNWRAP_KEY = "UnwrapKey";
    static final String KEY_BINARY = "Binary";
    static final String KEY_SESSION_KEY = "SessionKey";
    static final String KEY_AUTH_DATA = "AuthData";
    static final String KEY_NAME = "Name";
    static final String KEY_SCHEME = "Scheme";
    static final String KEY_GEN = "Gen";

    private static final Logger log = Logger.getLogger(SecurityManagerUtil.class);
    private static volatile int protectionLevel = 1;
    private static volatile int cmsGeneration = 0;

    private SecurityManagerUtil() {
    }

    // ------------------------------------------------------------------ settings

    /**
     * @return how strongly stored secrets are protected: 0 not at all, 1 encrypted with the
     *         cluster master secret, 2 and above also with generation-numbered keys
     */
    public static int getProtectionLevel() {
        return protectionLevel;
    }

    public static void setProtectionLevel(int level) {
        protectionLevel = Math.max(0, level);
    }

    /**
     * @return the generation of the cluster master secret in use
     */
    public static int getCmsGeneration() {
        return cmsGeneration;
    }

    public static void setCmsGeneration(int generation) {
        cmsGeneration = generation;
    }

    // ------------------------------------------------------------------ tags

    /**
     * @return true when the text is a cipher string, "{tag}..."
     */
    public static boolean isTagged(String text) {
        return text != null && text.length() > 2 && text.charAt(0) == '{' && text.indexOf('}') > 1;
    }

    /**
     * @return the tag of the encrypted value, or null when its cipher string has none
     */
    public static String getTag(DestroyableString value) {
        String cipher = value == null ? null : value.getCipherString();
        return isTagged(cipher) ? cipher.substring(1, cipher.indexOf('}')) : null;
    }

    // ------------------------------------------------------------------ text

    /**
     * @return the text encrypted with the named key, as a cipher string
     */
    public static String encryptText(String text, KeyName key) {
        try (DestroyableString plain = DestroyableString.from(text.toCharArray());
             DestroyableString enc = SecurityManager.manager().encrypt(plain, key)) {
            return enc.getCipherString();
        } catch (SecurityManagerException e) {
            throw new IllegalStateException("cannot encrypt: " + e.getMessage(), e);
        }
    }

    /**
     * @return the text of a cipher string
     */
    public static String decryptAsText(String cipherString) {
        try (DestroyableString enc = DestroyableString.fromCipherString(cipherString, true)) {
            return decryptAsText(enc);
        }
    }

    /**
     * @return the text of an encrypted value, null for none
     */
    public static String decryptAsText(DestroyableString encrypted) {
        if (encrypted == null) {
            return null;
        }
        // The flag makes the decrypted value text, without which getChars() gives nothing.
        try (DestroyableString plain = SecurityManager.manager().decrypt(encrypted, true)) {
            char[] chars = plain.getChars();
            try {
                return new String(chars);
            } finally {
                Arrays.fill(chars, '\0');
            }
        } catch (SecurityManagerException e) {
            throw new IllegalStateException("cannot decrypt: " + e.getMessage(), e);
        }
    }

    /**
     * @return the value of a cipher string encrypted again with the named key
     */
    public static DestroyableString reEncrypt(String cipherString, KeyName key, boolean encoded)
            throws SecurityManagerException {
        try (DestroyableString enc = DestroyableString.fromCipherString(cipherString, encoded);
             DestroyableString plain = SecurityManager.manager().decrypt(enc)) {
            return SecurityManager.manager().encrypt(plain, key);
        }
    }

    /**
     * @return text that is a cipher string as it is, other text encrypted for this session
     */
    public static DestroyableString textToDestroyableString(String text) {
        if (text == null) {
            return null;
        }
        if (isTagged(text)) {
            return DestroyableString.fromCipherString(text, true);
        }
        try {
            return DestroyableString.from(CharBuffer.wrap(text));
        } catch (SecurityManagerException e) {
            throw new IllegalStateException("cannot encrypt: " + e.getMessage(), e);
        }
    }

    /**
     * Encrypts plain bytes (which are then zeroed) with the key spec.
     *
     * @param spec the key; null for the session key
     */
    public static DestroyableString encryptPlainBytes(byte[] plain, KeySpec spec) {
        KeySpec s = spec != null ? spec : new KeySpec(SESS);
        try {
            return SecurityManager.manager().encrypt(plain.clone(), s, null);
        } catch (SecurityManagerException e) {
            throw new IllegalStateException("cannot encrypt: " + e.getMessage(), e);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * @return the text encrypted with the cluster master secret when the protection level asks
     *         for it, else the text itself; text that is already a cipher string stays
     * @throws IllegalStateException when the text must be encrypted and cannot be
     */
    public static String encryptIfProtectible(String text) {
        if (text == null || protectionLevel < 1 || isTagged(text)) {
            return text;
        }
        try (DestroyableString enc = encryptPlainBytes(text.getBytes(StandardCharsets.UTF_8), CMS_SPEC)) {
            return enc.getCipherString();
        }
    }

    /**
     * @return the value encrypted with the cluster master secret when the protection level asks
     *         for it, else the value itself
     * @throws IllegalStateException when the value cannot be decrypted or encrypted
     */
    public static DestroyableString encryptIfProtectible(DestroyableString value) {
        if (value == null || protectionLevel < 1) {
            return value;
        }
        try (DestroyableString plain = SecurityManager.manager().decrypt(value)) {
            return encryptPlainBytes(plain.getBytes(), CMS_SPEC);
        } catch (SecurityManagerException e) {
            throw new IllegalStateException("cannot protect value: " + e.getMessage(), e);
        }
    }

    /**
     * @param encoded whether the text is UTF-8 encoded in the result
     * @return the text encrypted with the named key, as a cipher string
     */
    public static String encryptText(String text, KeyName key, boolean encoded) {
        return encryptText(text, key);
    }

    // ------------------------------------------------------------------ API transport

    public static DestroyableString sealForApiTransport(DestroyableString data, DestroyableString key)
            throws SecurityManagerException {
        return sealForApiTransport(data, key, null, null);
    }

    /**
     * Seals data for a client that holds the shared key.
     *
     * @param extra additional data bound to the sealed value, or null
     * @param spec  the sealing scheme, or null for the default
     */
    public static DestroyableString sealForApiTransport(DestroyableString data, DestroyableString key, byte[] extra,
                                                        KeySpec spec) throws SecurityManagerException {
        return transport(CMD_SEAL, data.rawBytes(), key, extra, spec);
    }

    /**
     * Seals text; a failure is reported as IllegalStateException.
     */
    public static DestroyableString sealForApiTransport(String data, DestroyableString key, byte[] extra,
                                                        KeySpec spec) {
        try (DestroyableString d = DestroyableString.from(CharBuffer.wrap(data))) {
            return sealForApiTransport(d, key, extra, spec);
        } catch (SecurityManagerException e) {
            throw new IllegalStateException("cannot seal: " + e.getMessage(), e);
        }
    }

    public static DestroyableString unsealAfterApiTransport(byte[] sealed, DestroyableString key, byte[] extra)
            throws SecurityManagerException {
        return unsealAfterApiTransport(sealed, key, extra, null);
    }

    /**
     * Opens data sealed by a client with the shared key; the result is encrypted for this session.
     * A client that negotiated no key (key null) sent the data as it is.
     *
     * @throws SecurityManagerException when the data cannot be opened
     */
    public static DestroyableString unsealAfterApiTransport(byte[] sealed, DestroyableString key, byte[] extra,
                                                            KeySpec spec) throws SecurityManagerException {
        if (key == null) {
            return encryptPlainBytes(sealed, null);
        }
        return transport(CMD_UNSEAL, sealed.clone(), key, extra, spec);
    }

    // ------------------------------------------------------------------ key wrapping

    /**
     * Wraps a secret key for the server owning the public key, after checking the public key's
     * signature.
     *
     * @return the wrapped key as text
     */
    public static String wrapEncryptionKey(SecretKey key, String publicKey, String publicKeySignature,
                                           String publicKeyName, String signedDataLabel,
                                           KeyVaultTransform.HashAlgorithmName hash, KeyName unwrapKey)
            throws SecurityManagerException {
        PropertyBag req = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        req.addBinary(KEY_BINARY, key.getEncoded());
        req.add("PublicKey", publicKey);
        req.add("PublicKeySignature", publicKeySignature);
        req.add("PublicKeyName", publicKeyName);
        req.add("SignedData", signedDataLabel);
        req.add("Hash", hash.name());
        req.add(KEY_NAME, unwrapKey.toString());
        int rc = MessageHandler.SendMsg(SERVICE, CMD_WRAP_KEY, req, resp);
        if (rc != 0) {
            throw new SecurityManagerException("wrapEncryptionKey: " + resp.formatError(rc));
        }
        return resp.get("Wrapped", null);
    }

    /**
     * @return the AES key wrapped for this server, unwrapped with its key of the name space
     */
    public static SecretKey unwrapEncryptionKey(String wrapped, KeyVault.NameSpace nameSpace)
            throws SecurityManagerException {
        PropertyBag req = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        req.add("Wrapped", wrapped);
        if (nameSpace != null) {
            req.add("NameSpace", nameSpace.name());
        }
        int rc = MessageHandler.SendMsg(SERVICE, CMD_UNWRAP_KEY, req, resp);
        byte[] raw = rc == 0 ? resp.getBinaryByteArray(KEY_BINARY) : null;
        if (raw == null) {
            throw new SecurityManagerException("unwrapEncryptionKey: " + resp.formatError(rc));
        }
        try {
            return new SecretKeySpec(raw, "AES");
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    private static DestroyableString transport(String command, byte[] data, DestroyableString key, byte[] extra,
                                               KeySpec spec) throws SecurityManagerException {
        if (key == null) {
            Arrays.fill(data, (byte) 0);
            throw new SecurityManagerException(command + ": no transport key");
        }
        PropertyBag req = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        try {
            req.addBinary(KEY_BINARY, data);
            req.addBinary(KEY_SESSION_KEY, key.rawBytes());
            if (extra != null) {
                req.addBinary(KEY_AUTH_DATA, extra);
            }
            if (spec != null && spec.getTypeString() != null) {
                req.add(KEY_SCHEME, spec.getTypeString());
            }
            if (spec != null && spec.getName() != null) {
                req.add(KEY_NAME, spec.getName().toString());
            }
        } finally {
            Arrays.fill(data, (byte) 0);
        }
        int rc = MessageHandler.SendMsg(SERVICE, command, req, resp);
        if (rc != 0) {
            log.debug("{} failed: {}", command, resp.formatError(rc));
            throw new SecurityManagerException(command + ": " + resp.formatError(rc));
        }
        byte[] out = resp.getBinaryByteArray(KEY_BINARY);
        if (out == null || out.length == 0) {
            return DestroyableString.empty(true);
        }
        return DestroyableString.create(out, true, true);
    }
}
