package com.solbevo.vdi.messagesecurity;

/**
 * A handler for one exchange (pairing, key change): it answers like the handler it wraps, but
 * keys added to its key store during the exchange stay with this wrapper and do not change the
 * wrapped handler's key store.
 */
public class WrappedMessageSecurityHandler implements MessageSecurityHandler {

    private final MessageSecurityHandler handler;
    private final MessageSecurityKeyStore keyStore;

    public WrappedMessageSecurityHandler(MessageSecurityHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("No message security handler to wrap");
        }
        this.handler = handler;
        this.keyStore = new MessageSecurityKeyStore(handler.getKeyStore());
    }

    @Override
    public MessageSecurityKeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public MSSecMode getMode() {
        return handler.getMode();
    }

    @Override
    public MSSecLevel getLevel() {
        return handler.getLevel();
    }

    @Override
    public boolean checkIdentity(String identityStr, String expected) {
        return handler.checkIdentity(identityStr, expected);
    }

    @Override
    public Identity lookupIdentity(String address) {
        return handler.lookupIdentity(address);
    }

    @Override
    public boolean useSSOKeyForEncryption(Identity identity) {
        return handler.useSSOKeyForEncryption(identity);
    }

    @Override
    public String getBrokerPublicKeyString() {
        return handler.getBrokerPublicKeyString();
    }
}
