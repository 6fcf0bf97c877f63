/*
 * startBroker starts an embedded broker and connects to it inside this JVM through a
 * non-transacted auto-acknowledge session. It also makes the agent's signing key pair and the
 * broker's encryption key pair, which all tests share. Each test signs with an agent handler
 * holding the agent's identity and private key, and sends the message through roundTrip. It then
 * verifies with a broker handler holding the encryption key pair and a certificate for the agent's
 * public key. The cases are a good signature, a wrong expected identity, a changed body, an
 * unsigned message in modes ON and OFF, an expired certificate, an encrypted body and a bare
 * signed string.
 */
package com.solbevo.vdi.messagesecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Hosts;

/**
 * Messages signed with the sender's private key cross an embedded broker and are verified with
 * the sender's certificate.
 */
class JMSMessageSecurityTest {

    private static BrokerService broker;
    private static Connection connection;
    private static Session session;
    /**
     * Its string form is the certificate's CN, the identity property a signed message carries and
     * the identity each check expects.
     */
    private static final Identity AGENT = new Identity(Identity.IdentityType.AGENT, "desk1");
    private static KeyPair agentKeys;
    private static KeyPair brokerEncryptionKeys;

    /** A handler over a plain key store, as the broker and agent handlers are. */
    static final class KeyStoreHandler implements MessageSecurityHandler {
        final MessageSecurityKeyStore keyStore = new MessageSecurityKeyStore();
        /**
         * Not final, so a test can turn verification off.
         */
        MSSecMode mode = MSSecMode.ON;

        public MessageSecurityKeyStore getKeyStore() { return keyStore; }
        public MSSecMode getMode() { return mode; }
        public MSSecLevel getLevel() { return MSSecLevel.NOTSET; }
        /**
         * Identities match regardless of case.
         */
        public boolean checkIdentity(String sender, String expected) { return sender.equalsIgnoreCase(expected); }
        public Identity lookupIdentity(String address) { return keyStore.lookupIdentity(address); }
        public boolean useSSOKeyForEncryption(Identity identity) { return true; }
        public String getBrokerPublicKeyString() { return null; }
    }

    @BeforeAll
    static void startBroker() throws Exception {
        broker = Hosts.startJms(0);
        // create=false joins the in-JVM broker named hosts instead of starting a new one, so
        // startJms must have started it first.
        connection = new ActiveMQConnectionFactory("vm://hosts?create=false").createConnection();
        // Without start, the consumers would receive nothing.
        connection.start();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        agentKeys = JMSMessageSecurity.makeKeyPair();
        brokerEncryptionKeys = JMSMessageSecurity.makeEncryptionKeyPair();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        connection.close();
        broker.stop();
    }

    /**
     * Self-signed: issuer and subject are both CN=<agent>, the serial is 1 and the validity window
     * comes from the arguments in epoch milliseconds; SHA256withRSA needs an RSA key pair.
     */
    private static X509Certificate certificate(KeyPair keys, long validFrom, long validTo) throws Exception {
        X500Name name = new X500Name("CN=" + AGENT);
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(validFrom), new Date(validTo), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private static KeyStoreHandler agentHandler() {
        KeyStoreHandler handler = new KeyStoreHandler();
        handler.keyStore.setMyIdentity(AGENT);
        handler.keyStore.setMyPrivateKey(agentKeys.getPrivate());
        return handler;
    }

    private static KeyStoreHandler brokerHandler(X509Certificate agentCertificate) {
        KeyStoreHandler handler = new KeyStoreHandler();
        handler.keyStore.setMyEncryptionKeyPair(brokerEncryptionKeys);
        // The verifier finds the agent's public key through this certificate, filed under the
        // agent identity.
        handler.keyStore.addCertificate(AGENT, agentCertificate);
        return handler;
    }

    /** Sends the message over the broker and returns it as received. */
    private static TextMessage roundTrip(TextMessage message) throws Exception {
        // A new temporary topic per call keeps the messages of different calls apart. The consumer
        // is created before the send, because a topic delivers only to subscribers that exist when
        // the message is published. receive returns null if no message arrives within 5000 ms.
        Topic topic = session.createTemporaryTopic();
        MessageConsumer consumer = session.createConsumer(topic);
        session.createProducer(topic).send(message);
        return (TextMessage) consumer.receive(5000);
    }

    @Test
    void signedMessageArrivesVerifiedAndTamperingIsDetected() throws Exception {
        long now = System.currentTimeMillis();
        // Valid from a minute ago to an hour from now.
        KeyStoreHandler verifier = brokerHandler(certificate(agentKeys, now - 60000, now + 3600000));

        TextMessage message = session.createTextMessage("<STARTUP/>");
        message.setJMSType("NOTIFICATION");
        message.setStringProperty("ServerDn", "cn=desk1");
        JMSMessageSecurity.signWithHandler(message, agentHandler());
        TextMessage received = roundTrip(message);
        // Signing added the identity property, and it survives the trip through the broker.
        assertEquals(AGENT.toString(), received.getStringProperty(JMSMessageSecurity.PROP_IDENTITY));
        assertTrue(JMSMessageSecurity.validateAndCheckWithHandler(received, AGENT.toString(), verifier));
        assertFalse(JMSMessageSecurity.validateAndCheckWithHandler(received, "agent/other", verifier));

        TextMessage tampered = session.createTextMessage("<STARTUP/>");
        JMSMessageSecurity.signWithHandler(tampered, agentHandler());
        // The body changes after signing, so the signature no longer matches.
        tampered.setText("<SHUTDOWN/>");
        assertFalse(JMSMessageSecurity.validateAndCheckWithHandler(roundTrip(tampered), AGENT.toString(), verifier));

        TextMessage unsigned = roundTrip(session.createTextMessage("<STARTUP/>"));
        assertFalse(JMSMessageSecurity.validateAndCheckWithHandler(unsigned, AGENT.toString(), verifier));
        // With mode OFF the unsigned message is accepted; getMode is read on each check.
        verifier.mode = MessageSecurityHandler.MSSecMode.OFF;
        assertTrue(JMSMessageSecurity.validateAndCheckWithHandler(unsigned, AGENT.toString(), verifier));
    }

    @Test
    void expiredCertificateDoesNotVerify() throws Exception {
        long now = System.currentTimeMillis();
        // The window ran from two hours ago to one hour ago.
        KeyStoreHandler verifier = brokerHandler(certificate(agentKeys, now - 7200000, now - 3600000));
        TextMessage message = session.createTextMessage("<STARTUP/>");
        JMSMessageSecurity.signWithHandler(message, agentHandler());
        assertFalse(JMSMessageSecurity.validateAndCheckWithHandler(roundTrip(message), AGENT.toString(), verifier));
    }

    @Test
    void encryptedReplyIsVerifiedThenDecrypted() throws Exception {
        long now = System.currentTimeMillis();
        KeyStoreHandler verifier = brokerHandler(certificate(agentKeys, now - 60000, now + 3600000));
        TextMessage reply = session.createTextMessage("<PASSWORD>secret</PASSWORD>");
        // Encrypted with the broker's public key before signing; the receiver verifies first and
        // decrypts after.
        JMSMessageSecurity.encrypt(reply, new MessageSecurityEncryptionKey(brokerEncryptionKeys.getPublic()));
        JMSMessageSecurity.signWithHandler(reply, agentHandler());

        TextMessage received = roundTrip(reply);
        assertFalse(received.getText().contains("secret"));
        assertTrue(JMSMessageSecurity.validateAndCheckWithHandler(received, AGENT.toString(), verifier));
        // decryptIfNeeded answers true and puts the plaintext back as the body.
        assertTrue(JMSMessageSecurity.decryptIfNeeded(received, verifier.keyStore.getMyPrivateEncryptionKey()));
        assertEquals("<PASSWORD>secret</PASSWORD>", received.getText());
    }

    @Test
    void signedTextIsVerifiedFromTextAndSignatureAlone() throws Exception {
        long now = System.currentTimeMillis();
        KeyStoreHandler verifier = brokerHandler(certificate(agentKeys, now - 60000, now + 3600000));
        // The default handler is static state, so it is put back in finally for other tests.
        MessageSecurityHandler previous = JMSMessageSecurity.getHandler();
        JMSMessageSecurity.setHandler(agentHandler());
        try {
            // as a gateway signs the certificate fields it forwards
            String signature = JMSMessageSecurity.signWithDefaultHandler("hash-of-fields");
            assertTrue(JMSMessageSecurity.validateAndCheckWithHandler(
                    new StringMessageDelegate("hash-of-fields", signature), AGENT.toString(), verifier));
            assertFalse(JMSMessageSecurity.validateAndCheckWithHandler(
                    new StringMessageDelegate("other-fields", signature), AGENT.toString(), verifier));
        } finally {
            JMSMessageSecurity.setHandler(previous);
        }
    }
}
