package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The agent's message security handler: the agent signs with its own identity and private key
 * and accepts messages signed by the brokers with the broker public key.
 */
public class AgentMessageSecurityHandler implements MessageSecurityHandler {

    private static final Logger logger = Logger.getLogger(AgentMessageSecurityHandler.class);

    private final boolean registerAsDefault;
    private final MessageSecurityKeyStore keyStore = new MessageSecurityKeyStore();
    private volatile MSSecMode mode = MSSecMode.ON;
    private volatile AgentJmsConfig config;

    /**
     * @param registerAsDefault true to make this the process's default handler once configured
     */
    public AgentMessageSecurityHandler(boolean registerAsDefault) {
        this.registerAsDefault = registerAsDefault;
    }

    /**
     * Configures the handler for the agent.
     *
     * @param mode the message security mode
     * @param identity the agent's identity
     * @param signingKey the key the agent signs with; required in ENHANCED mode
     * @param brokerPublicKey the key the brokers sign with
     * @param encryptionKeyPair the agent's encryption keys, or null for those of the config
     * @param config the agent configuration, or null
     * @throws MessageSecurityException if ENHANCED mode is asked for without a signing key
     */
    public void configure(MSSecMode mode, Identity identity, PrivateKey signingKey, PublicKey brokerPublicKey,
            KeyPair encryptionKeyPair, AgentJmsConfig config) throws MessageSecurityException {
        if (mode == MSSecMode.ENHANCED && signingKey == null) {
            throw new MessageSecurityException("ENHANCED message security requires the agent private key");
        }
        this.mode = mode != null ? mode : MSSecMode.ON;
        this.config = config;
        keyStore.refresh();
        keyStore.setMyIdentity(identity);
        keyStore.setMyPrivateKey(signingKey);
        keyStore.addPublicKey(MessageSecurityKeyStore.BrokerIdentity, brokerPublicKey);
        KeyPair encryption = encryptionKeyPair;
        if (encryption == null && config != null) {
            encryption = config.getEncryptionKey();
        }
        keyStore.setMyEncryptionKeyPair(encryption);
        if (logger.isDebugEnabled()) {
            logger.debug("Message security configured: mode " + this.mode + ", identity " + identity
                    + ", broker key " + (brokerPublicKey != null));
        }
        if (registerAsDefault) {
            JMSMessageSecurity.setHandler(this);
        }
    }

    @Override
    public MessageSecurityKeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public MSSecMode getMode() {
        return mode;
    }

    @Override
    public MSSecLevel getLevel() {
        return mode == MSSecMode.ENHANCED ? MSSecLevel.ENHANCED : MSSecLevel.NOTSET;
    }

    /**
     * Accepts the sender if its identity is the expected one, or if the expected value names the
     * sender's identity type (as "CSMS").
     */
    @Override
    public boolean checkIdentity(String identityStr, String expected) {
        Identity sender = keyStore.lookupIdentity(identityStr);
        if (sender == null || expected == null) {
            return false;
        }
        return sender.stringEquals(expected) || sender.getType().name().equalsIgnoreCase(expected);
    }

    @Override
    public Identity lookupIdentity(String address) {
        return keyStore.lookupIdentity(address);
    }

    @Override
    public boolean useSSOKeyForEncryption(Identity identity) {
        AgentJmsConfig current = config;
        return current == null || current.getUseSSOKeyForEncryption();
    }

    @Override
    public String getBrokerPublicKeyString() {
        PublicKey key = keyStore.getPublicKey(MessageSecurityKeyStore.BrokerIdentity);
        return key == null ? null : JMSMessageSecurity.keyToString(key);
    }
}
