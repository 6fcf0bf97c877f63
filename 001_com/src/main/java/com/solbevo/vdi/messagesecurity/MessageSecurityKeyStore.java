package com.solbevo.vdi.messagesecurity;

import com.solbevo.vdi.logger.Logger;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds this participant's identity and private keys, and the public signing and encryption keys
 * of its peers by identity. A key store made on top of a parent answers from its own entries
 * first and then from the parent, and keeps whatever is added to it to itself.
 */
public class MessageSecurityKeyStore {

    private static final Logger log = Logger.getLogger(MessageSecurityKeyStore.class);

    /** The identity that connection brokers sign with. */
    public static final Identity BrokerIdentity = new Identity(Identity.IdentityType.BROKER, "cluster");

    private final MessageSecurityKeyStore parent;
    private final Map<Identity, PublicKey> publicKeys = new ConcurrentHashMap<>();
    private final Map<Identity, X509Certificate> certificates = new ConcurrentHashMap<>();
    private final Map<Identity, PublicKey> publicEncryptionKeys = new ConcurrentHashMap<>();
    private volatile Identity myIdentity;
    private volatile PrivateKey myPrivateKey;
    private volatile KeyPair myEncryptionKeyPair;

    public MessageSecurityKeyStore() {
        this(null);
    }

    public MessageSecurityKeyStore(MessageSecurityKeyStore parent) {
        this.parent = parent;
    }

    public Identity getMyIdentity() {
        return myIdentity != null || parent == null ? myIdentity : parent.getMyIdentity();
    }

    public void setMyIdentity(Identity identity) {
        myIdentity = identity;
    }

    public PrivateKey getMyPrivateKey() {
        return myPrivateKey != null || parent == null ? myPrivateKey : parent.getMyPrivateKey();
    }

    public void setMyPrivateKey(PrivateKey key) {
        myPrivateKey = key;
    }

    public void setMyEncryptionKeyPair(KeyPair keyPair) {
        myEncryptionKeyPair = keyPair;
    }

    public PrivateKey getMyPrivateEncryptionKey() {
        KeyPair pair = getMyEncryptionKeyPair();
        return pair == null ? null : pair.getPrivate();
    }

    public PublicKey getMyPublicEncryptionKey() {
        KeyPair pair = getMyEncryptionKeyPair();
        return pair == null ? null : pair.getPublic();
    }

    private KeyPair getMyEncryptionKeyPair() {
        return myEncryptionKeyPair != null || parent == null ? myEncryptionKeyPair : parent.getMyEncryptionKeyPair();
    }

    /**
     * Trusts a peer's signing key.
     */
    public void addPublicKey(Identity identity, PublicKey key) {
        if (identity != null && key != null) {
            publicKeys.put(identity, key);
        }
    }

    /**
     * Trusts a peer's signing certificate: its key verifies the peer's messages while the
     * certificate is valid.
     */
    public void addCertificate(Identity identity, X509Certificate certificate) {
        if (identity != null && certificate != null) {
            certificates.put(identity, certificate);
        }
    }

    /**
     * The signing key of a peer, from a valid certificate or a trusted key; null if unknown.
     */
    public PublicKey getPublicKey(Identity identity) {
        if (identity == null) {
            return null;
        }
        X509Certificate certificate = certificates.get(identity);
        if (certificate != null) {
            try {
                certificate.checkValidity();
                return certificate.getPublicKey();
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                log.warn("Certificate of {} is not valid: {}", identity, e.getMessage());
                return null;
            }
        }
        PublicKey key = publicKeys.get(identity);
        if (key == null && parent != null) {
            key = parent.getPublicKey(identity);
        }
        return key;
    }

    public void addPublicEncryptionKey(Identity identity, PublicKey key) {
        if (identity != null && key != null) {
            publicEncryptionKeys.put(identity, key);
        }
    }

    public PublicKey getPublicEncryptionKey(Identity identity) {
        if (identity == null) {
            return null;
        }
        PublicKey key = publicEncryptionKeys.get(identity);
        if (key == null && parent != null) {
            key = parent.getPublicEncryptionKey(identity);
        }
        return key;
    }

    /**
     * Resolves an address in identity format to its identity; null for anything else.
     */
    public Identity lookupIdentity(String address) {
        try {
            return new Identity(address);
        } catch (MessageSecurityException e) {
            log.trace("Address {} is not an identity", address);
            return null;
        }
    }

    /**
     * Forgets the peer keys held by this store (not those of a parent).
     */
    public void refresh() {
        publicKeys.clear();
        certificates.clear();
        publicEncryptionKeys.clear();
    }
}
