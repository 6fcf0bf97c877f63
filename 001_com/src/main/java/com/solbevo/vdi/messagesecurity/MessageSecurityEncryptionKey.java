package com.solbevo.vdi.messagesecurity;

import java.security.PublicKey;

/**
 * A peer's public encryption key, as attached to a message it sent; replies to that message are
 * encrypted with it.
 */
public class MessageSecurityEncryptionKey {

    private final PublicKey publicKey;

    public MessageSecurityEncryptionKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public String toString() {
        return MessageSecurityBase.keyToString(publicKey);
    }
}
