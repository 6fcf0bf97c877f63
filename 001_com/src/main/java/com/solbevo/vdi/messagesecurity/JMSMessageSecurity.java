package com.solbevo.vdi.messagesecurity;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.MessageSecurityBase.KeyPairAlgorithm;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * Signs, verifies, encrypts and decrypts JMS messages.
 * <p>
 * A signed message carries its sender's identity in {@value #PROP_IDENTITY} and, in
 * {@value #PROP_SIGNATURE}, a signature made with the sender's private key over the JMS type,
 * the application properties and the body. The receiver verifies it with the public key (or
 * certificate) its handler's key store holds for that identity. A text body may be encrypted for
 * one receiver: the text is sealed with a fresh AES key, which is wrapped with the receiver's
 * public encryption key and carried in {@value #PROP_ENCRYPTED_KEY}.
 */
public final class JMSMessageSecurity {

    private static final Logger log = Logger.getLogger(JMSMessageSecurity.class);

    public static final String PROP_IDENTITY = "_MS_IDENTITY";
    public static final String PROP_SIGNATURE = "_MS_SIGNATURE";
    public static final String PROP_PUBLIC_ENCRYPTION_KEY = "_MS_PEK";
    public static final String PROP_ENCRYPTED_KEY = "_MS_ENCRYPTED";
    private static final char TEXT_SIGNER_SEPARATOR = '|';

    private static final String DATA_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final int DATA_KEY_BITS = 128;

    private static final MessageSecurityBase base = new MessageSecurityBase();
    private static final SecureRandom random = new SecureRandom();
    private static volatile MessageSecurityHandler defaultHandler;
    private static volatile int keySize = 2048;
    private static volatile KeyPairAlgorithm keyPairAlgorithm = KeyPairAlgorithm.RSA;

    private JMSMessageSecurity() {
    }

    // ---------------------------------------------------------------- handler and options

    public static MessageSecurityHandler getHandler() {
        return defaultHandler;
    }

    /**
     * Registers the handler used by the "default handler" operations of this process.
     */
    public static void setHandler(MessageSecurityHandler handler) {
        defaultHandler = handler;
    }

    public static MessageSecurityBase getMessageSecurityBase() {
        return base;
    }

    /**
     * Applies options of the form "name=value": keySize (bits of new key pairs) and
     * keyPairAlgorithm (RSA or DSA for new signing key pairs). Unknown or malformed options are
     * logged and ignored.
     */
    public static void setOptions(String[] options) {
        if (options == null) {
            return;
        }
        for (String option : options) {
            String[] parts = option.split("=", 2);
            String name = parts[0].trim();
            String value = parts.length > 1 ? parts[1].trim() : "";
            try {
                if ("keySize".equalsIgnoreCase(name)) {
                    keySize = Integer.parseInt(value);
                } else if ("keyPairAlgorithm".equalsIgnoreCase(name)) {
                    keyPairAlgorithm = KeyPairAlgorithm.valueOf(value.toUpperCase(Locale.ROOT));
                } else if (!name.isEmpty()) {
                    log.warn("Ignoring unknown message security option: {}", option);
                }
            } catch (IllegalArgumentException e) {
                log.warn("Ignoring invalid message security option: {}", option);
            }
        }
    }

    public static KeyPairAlgorithm getKeyPairAlgorithm() {
        return keyPairAlgorithm;
    }

    public static KeyPairAlgorithm getEncryptionKeyPairAlgorithm() {
        return KeyPairAlgorithm.RSA;
    }

    // ---------------------------------------------------------------- keys

    /** A new signing key pair of the configured algorithm and size. */
    public static KeyPair makeKeyPair() throws MessageSecurityException {
        return base.makeKeyPair(keySize, keyPairAlgorithm);
    }

    /** A new encryption key pair (RSA) of the configured size. */
    public static KeyPair makeEncryptionKeyPair() throws MessageSecurityException {
        return base.makeKeyPair(keySize, getEncryptionKeyPairAlgorithm());
    }

    public static String keyToString(Key key) {
        return MessageSecurityBase.keyToString(key);
    }

    public static DestroyableString keyToDestroyableString(Key key) throws MessageSecurityException {
        try {
            return DestroyableString.from(keyToString(key).getBytes(StandardCharsets.UTF_8), true);
        } catch (Exception e) {
            throw new MessageSecurityException("Unable to protect key: " + e.getMessage(), e);
        }
    }

    /** Parses a public signing key of any supported algorithm. */
    public static PublicKey stringToPublicKey(String keyString) throws MessageSecurityException {
        MessageSecurityException failure = null;
        for (KeyPairAlgorithm algorithm : algorithmsToTry()) {
            try {
                return MessageSecurityBase.stringToPublicKey(keyString, algorithm);
            } catch (MessageSecurityException e) {
                failure = e;
            }
        }
        throw failure;
    }

    /** Parses a private signing key of any supported algorithm. */
    public static PrivateKey stringToPrivateKey(String keyString) throws MessageSecurityException {
        MessageSecurityException failure = null;
        for (KeyPairAlgorithm algorithm : algorithmsToTry()) {
            try {
                return MessageSecurityBase.stringToPrivateKey(keyString, algorithm);
            } catch (MessageSecurityException e) {
                failure = e;
            }
        }
        throw failure;
    }

    /** Parses a private signing key held as protected text (see {@link #keyToDestroyableString}). */
    public static PrivateKey stringToPrivateKey(DestroyableString keyString) throws MessageSecurityException {
        try {
            return stringToPrivateKey(new String(keyString.getBytes(), StandardCharsets.UTF_8));
        } catch (MessageSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageSecurityException("Unable to read protected key: " + e.getMessage(), e);
        }
    }

    public static PublicKey stringToEncryptionPublicKey(String keyString) throws MessageSecurityException {
        return MessageSecurityBase.stringToPublicKey(keyString, getEncryptionKeyPairAlgorithm());
    }

    private static List<KeyPairAlgorithm> algorithmsToTry() {
        List<KeyPairAlgorithm> algorithms = new ArrayList<>();
        algorithms.add(keyPairAlgorithm);
        for (KeyPairAlgorithm algorithm : KeyPairAlgorithm.values()) {
            if (algorithm != keyPairAlgorithm) {
                algorithms.add(algorithm);
            }
        }
        return algorithms;
    }

    /**
     * A short fingerprint (hex SHA-256) of a configuration value such as a key, to compare
     * settings without storing them; null for null.
     */
    public static String stringToConfigurationHash(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- properties

    /**
     * The string property, "" if it exists without a value, null if the message lacks it.
     */
    public static String getStringPropertyOrEmptyIfExists(Message message, String name) throws JMSException {
        if (!message.propertyExists(name)) {
            return null;
        }
        String value = message.getStringProperty(name);
        return value == null ? "" : value;
    }

    // ---------------------------------------------------------------- signing

    public static void signWithDefaultHandler(Message message) throws JMSException {
        signWithHandler(message, requireDefaultHandler());
    }

    public static void signWithHandler(Message message, MessageSecurityHandler handler) throws JMSException {
        signWithHandler(message, handler, false);
    }

    /**
     * Signs a text (as the body of a text message) with the default handler's identity and key.
     * The result names its signer, "identity|signature", so that a {@link StringMessageDelegate}
     * of the text and this signature can be validated.
     *
     * @return the signature, or null when the handler's mode is OFF
     */
    public static String signWithDefaultHandler(String text) throws MessageSecurityException {
        StringMessageDelegate delegate = new StringMessageDelegate(text);
        try {
            signWithDefaultHandler(delegate);
            String signature = delegate.getSignature();
            return signature == null ? null : delegate.getStringProperty(PROP_IDENTITY) + TEXT_SIGNER_SEPARATOR + signature;
        } catch (JMSException e) {
            throw new MessageSecurityException("Cannot sign: " + e.getMessage(), e);
        }
    }

    /**
     * Signs the message with the identity and private key of the handler's key store. Nothing is
     * signed in mode OFF unless alwaysSign is set. Properties and body must be final: any later
     * change breaks the signature.
     *
     * @throws JMSException if the handler has no identity or key, or signing fails
     */
    public static void signWithHandler(Message message, MessageSecurityHandler handler, boolean alwaysSign)
            throws JMSException {
        if (handler.getMode() == MessageSecurityHandler.MSSecMode.OFF && !alwaysSign) {
            return;
        }
        MessageSecurityKeyStore keyStore = handler.getKeyStore();
        Identity identity = keyStore.getMyIdentity();
        PrivateKey key = keyStore.getMyPrivateKey();
        if (identity == null || key == null) {
            throw jmsException("Cannot sign message: no signing identity or key", null);
        }
        message.setStringProperty(PROP_IDENTITY, identity.toString());
        try {
            byte[] signature = base.sign(signedContent(message), key);
            message.setStringProperty(PROP_SIGNATURE, Base64.getEncoder().encodeToString(signature));
        } catch (MessageSecurityException e) {
            throw jmsException("Cannot sign message: " + e.getMessage(), e);
        }
    }

    /**
     * The bytes a signature covers: JMS type, application properties (sorted, except the
     * signature and provider "JMS*" properties) and the text or map body.
     */
    static byte[] signedContent(Message message) throws JMSException {
        StringBuilder content = new StringBuilder();
        content.append("type=").append(message.getJMSType()).append('\n');
        List<String> names = new ArrayList<>();
        for (Enumeration<?> e = message.getPropertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (!PROP_SIGNATURE.equals(name) && !name.startsWith("JMS")) {
                names.add(name);
            }
        }
        Collections.sort(names);
        for (String name : names) {
            content.append("p.").append(name).append('=').append(message.getObjectProperty(name)).append('\n');
        }
        if (message instanceof TextMessage) {
            content.append("text=").append(((TextMessage) message).getText());
        } else if (message instanceof MapMessage) {
            MapMessage map = (MapMessage) message;
            List<String> keys = new ArrayList<>();
            for (Enumeration<?> e = map.getMapNames(); e.hasMoreElements();) {
                keys.add((String) e.nextElement());
            }
            Collections.sort(keys);
            for (String name : keys) {
                Object value = map.getObject(name);
                // byte values are signed by content, not by their array identity
                content.append("m.").append(name).append('=')
                        .append(value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value)
                        .append('\n');
            }
        }
        return content.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- verification

    public static boolean validateAndCheck(Message message, String expected) {
        return validateAndCheckWithHandler(message, expected, defaultHandler);
    }

    public static boolean validateAndCheck(Message message, Identity expected) {
        return validateAndCheckWithHandler(message, expected == null ? null : expected.toString(), defaultHandler);
    }

    /** Accepts a correctly signed message from any sender the default handler knows. */
    public static boolean validateAndAccept(Message message) {
        return validate(message, null, defaultHandler, null);
    }

    public static boolean validateAndCheckType(Message message, Identity.IdentityType type) {
        return validateAndCheckTypeWithHandler(message, type, defaultHandler);
    }

    public static boolean validateAndCheckTypeWithHandler(Message message, Identity.IdentityType type,
            MessageSecurityHandler handler) {
        return validate(message, type == null ? null : type.name(), handler, null);
    }

    /**
     * True if the message is correctly signed by a sender the handler accepts as expected.
     * Handler mode OFF accepts every message.
     */
    public static boolean validateAndCheckWithHandler(Message message, String expected, MessageSecurityHandler handler) {
        return validate(message, expected, handler, null);
    }

    /**
     * As {@link #validateAndCheckWithHandler}, verifying with the given key instead of the key
     * store's key for the sender.
     */
    public static boolean validateAndCheckWithKey(Message message, String expected, MessageSecurityHandler handler,
            PublicKey key) {
        return validate(message, expected, handler, key);
    }

    private static boolean validate(Message message, String expected, MessageSecurityHandler handler, PublicKey key) {
        if (handler == null) {
            log.warn("No message security handler, message rejected");
            return false;
        }
        if (handler.getMode() == MessageSecurityHandler.MSSecMode.OFF) {
            return true;
        }
        try {
            String sender = message.getStringProperty(PROP_IDENTITY);
            String signature = message.getStringProperty(PROP_SIGNATURE);
            int separator = signature == null ? -1 : signature.indexOf(TEXT_SIGNER_SEPARATOR);
            if (sender == null && separator > 0) {
                // a text signature (signWithDefaultHandler(String)) names its signer
                sender = signature.substring(0, separator);
                signature = signature.substring(separator + 1);
                message.setStringProperty(PROP_IDENTITY, sender);
            }
            if (sender == null || signature == null) {
                log.debug("Message {} is not signed", message.getJMSMessageID());
                return false;
            }
            if (expected != null && !handler.checkIdentity(sender, expected)) {
                log.debug("Message signed by {} where {} was expected", sender, expected);
                return false;
            }
            PublicKey verifyKey = key;
            if (verifyKey == null) {
                Identity identity = handler.lookupIdentity(sender);
                verifyKey = identity == null ? null : handler.getKeyStore().getPublicKey(identity);
            }
            if (verifyKey == null) {
                log.debug("No key known for signer {}", sender);
                return false;
            }
            boolean valid = base.verify(signedContent(message), Base64.getDecoder().decode(signature), verifyKey);
            if (!valid) {
                log.debug("Signature of message from {} does not verify", sender);
            }
            return valid;
        } catch (Exception e) {
            log.debug("Message validation failed: {}", e.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------- encryption keys

    public static void addPublicEncryptionKey(Message message) throws JMSException {
        addPublicEncryptionKey(message, requireDefaultHandler().getKeyStore());
    }

    /**
     * Attaches this participant's public encryption key, so the receiver can encrypt its reply.
     *
     * @throws MessageSecurityException if the key store has no encryption key
     */
    public static void addPublicEncryptionKey(Message message, MessageSecurityKeyStore keyStore) throws JMSException {
        PublicKey key = keyStore.getMyPublicEncryptionKey();
        if (key == null) {
            throw new MessageSecurityException("No public encryption key available");
        }
        message.setStringProperty(PROP_PUBLIC_ENCRYPTION_KEY, keyToString(key));
    }

    public static boolean hasPublicEncryptionKeyAttached(Message message) {
        try {
            return message.propertyExists(PROP_PUBLIC_ENCRYPTION_KEY);
        } catch (JMSException e) {
            return false;
        }
    }

    public static MessageSecurityEncryptionKey extractPublicEncryptionKey(Message message) throws JMSException {
        String key = message.getStringProperty(PROP_PUBLIC_ENCRYPTION_KEY);
        return key == null ? null : new MessageSecurityEncryptionKey(stringToEncryptionPublicKey(key));
    }

    /** True if the default handler knows a public encryption key for the address. */
    public static boolean hasPublicEncryptionKey(String address) {
        MessageSecurityHandler handler = defaultHandler;
        if (handler == null) {
            return false;
        }
        try {
            Identity identity = handler.lookupIdentity(address);
            return identity != null && handler.getKeyStore().getPublicEncryptionKey(identity) != null;
        } catch (MessageSecurityException e) {
            log.debug("No public encryption key for {}: {}", address, e.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------- body encryption

    /**
     * Encrypts the text body for the owner of the key.
     */
    public static void encrypt(Message message, MessageSecurityEncryptionKey key) throws JMSException {
        if (!(message instanceof TextMessage)) {
            throw new JMSException("Only text messages can be encrypted");
        }
        TextMessage textMessage = (TextMessage) message;
        String text = textMessage.getText();
        try {
            SecretKey dataKey = base.makeSecretKey(DATA_KEY_BITS, MessageSecurityBase.KeyAlgorithm.AES);
            byte[] iv = new byte[GCM_IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(DATA_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, dataKey, new GCMParameterSpec(GCM_TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
            byte[] wrapped = base.wrapKey(dataKey.getEncoded(), key.getPublicKey());
            textMessage.setText(Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array()));
            textMessage.setStringProperty(PROP_ENCRYPTED_KEY, Base64.getEncoder().encodeToString(wrapped));
        } catch (GeneralSecurityException | MessageSecurityException e) {
            throw jmsException("Unable to encrypt message: " + e.getMessage(), e);
        }
    }

    /**
     * Encrypts the text for the participant at the address if the default handler knows its
     * encryption key.
     *
     * @return true if the message was encrypted
     */
    public static boolean encryptWithDefaultHandler(TextMessage message, String address) throws JMSException {
        MessageSecurityHandler handler = requireDefaultHandler();
        Identity identity = handler.lookupIdentity(address);
        PublicKey key = identity == null ? null : handler.getKeyStore().getPublicEncryptionKey(identity);
        if (key == null) {
            return false;
        }
        encrypt(message, new MessageSecurityEncryptionKey(key));
        return true;
    }

    public static boolean decryptIfNeeded(Message message) throws JMSException {
        return decryptIfNeeded(message, requireDefaultHandler().getKeyStore().getMyPrivateEncryptionKey());
    }

    /**
     * Replaces an encrypted text body with its plain text.
     *
     * @return true if the message was encrypted and is now decrypted, false if it was plain
     */
    public static boolean decryptIfNeeded(Message message, PrivateKey key) throws JMSException {
        String wrapped = message.getStringProperty(PROP_ENCRYPTED_KEY);
        if (wrapped == null || !(message instanceof TextMessage)) {
            return false;
        }
        if (key == null) {
            throw new JMSException("Encrypted message received but no private encryption key is available");
        }
        TextMessage textMessage = (TextMessage) message;
        try {
            byte[] dataKey = base.unwrapKey(Base64.getDecoder().decode(wrapped), key);
            byte[] body = Base64.getDecoder().decode(textMessage.getText());
            Cipher cipher = Cipher.getInstance(DATA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dataKey, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, body, 0, GCM_IV_BYTES));
            String text = new String(cipher.doFinal(body, GCM_IV_BYTES, body.length - GCM_IV_BYTES),
                    StandardCharsets.UTF_8);
            // a received body is read-only until cleared
            textMessage.clearBody();
            textMessage.setText(text);
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw jmsException("Unable to decrypt message: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- data encryption keys

    /**
     * Wraps a data encryption key for the identity with its public encryption key.
     */
    public static String wrapDataEncryptionKey(Identity identity, MessageSecurityHandler handler,
            DestroyableString dataKey) throws MessageSecurityException {
        PublicKey key = handler.getKeyStore().getPublicEncryptionKey(identity);
        if (key == null) {
            throw new MessageSecurityException("No public encryption key for " + identity);
        }
        return base.wrapDataEncryptionKey(key, dataKey);
    }

    /**
     * Unwraps a data encryption key wrapped for this participant.
     */
    public static DestroyableString unwrapDataEncryptionKey(String wrappedKey, MessageSecurityHandler handler)
            throws MessageSecurityException {
        PrivateKey key = handler.getKeyStore().getMyPrivateEncryptionKey();
        if (key == null) {
            throw new MessageSecurityException("No private encryption key available");
        }
        return base.unwrapDataEncryptionKey(wrappedKey, key);
    }

    // ---------------------------------------------------------------- diagnostics

    /**
     * Logs the message header and properties at debug level (the body is not logged).
     */
    public static void dumpMessage(String prefix, Message message, Logger logger) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        try {
            StringBuilder text = new StringBuilder(prefix).append(": type=").append(message.getJMSType())
                    .append(", id=").append(message.getJMSMessageID());
            for (Enumeration<?> e = message.getPropertyNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                text.append(", ").append(name).append('=').append(message.getObjectProperty(name));
            }
            logger.debug(text.toString());
        } catch (JMSException e) {
            logger.debug(prefix + ": unable to read message: " + e.getMessage());
        }
    }

    private static MessageSecurityHandler requireDefaultHandler() throws JMSException {
        MessageSecurityHandler handler = defaultHandler;
        if (handler == null) {
            throw new JMSException("No message security handler registered");
        }
        return handler;
    }

    private static JMSException jmsException(String text, Exception cause) {
        JMSException e = new JMSException(text);
        if (cause != null) {
            e.setLinkedException(cause);
            e.initCause(cause);
        }
        return e;
    }
}
