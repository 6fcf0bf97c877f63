/*
 * Starts an embedded broker, plays the broker's side of pairing from a listener on
 * "desktopcontrol", then boots the singleton Main against it with an in-memory configuration and
 * waits until it connects. All tests share the static broker session, keys and security handler
 * built once in startAgent. Requests go out on "cmsAgent." plus the server DN and replies come
 * back on a temporary topic. Events and timing profiles are read from their topics, and each
 * signature is checked against the agent's public key. The stop test stops the singleton, so it
 * carries the highest order and runs after every unannotated test.
 */
package com.solbevo.vdi.agent.messageserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.agent.messageserver.events.EventLoggerService;
import com.solbevo.vdi.agent.messageserver.timingprofiler.TimingProfilerService;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.events.util.EventJMSUtil;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.MSSecMode;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Hosts;

/**
 * The agent's message bus link against an embedded broker: it pairs with CHANGEKEY, takes only
 * broker-signed requests from its topic and answers them signed; the event and timing profiler
 * services take requests from the local message framework and publish them signed on the bus.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentBusLinkTest {

    /**
     * Also names the agent's request topic ("cmsAgent." plus this DN), and the first test expects
     * it back as the ServerDn property of each reply.
     */
    static final String SERVER_DN = "cn=desk1,ou=servers,dc=vdi,dc=solbevo,dc=int";
    /**
     * Its string form is passed to Main.Start and to every signature check below, so the identity
     * named in a signature must match it.
     */
    static final Identity AGENT = new Identity(Identity.IdentityType.AGENT, "desk1");
    static BrokerService broker;
    static TopicConnection brokerConnection;
    static Session brokerSession;
    /**
     * agentKeys is what TestConfig hands the agent to sign with; brokerKeys signs the
     * CHANGEKEYREPLY and the test requests, and TestConfig returns its public half as the broker
     * key.
     */
    static KeyPair agentKeys;
    static KeyPair brokerKeys;
    /**
     * Configured with the broker identity and brokerKeys; it signs on the broker's side and is
     * also the handler every validateAndCheckWithKey call uses.
     */
    static AgentMessageSecurityHandler brokerSecurity;
    static TestConfig config;
    /**
     * A copy-on-write list, because the message handler adds to it on the agent's threads while a
     * test thread reads its size.
     */
    static final List<ComponentMessage> requests = new CopyOnWriteArrayList<>();

    /** The broker's answer to the agent's CHANGEKEY, signed with the broker key. */
    static void answerChangeKey(Message message) {
        try {
            MapMessage request = (MapMessage) message;
            // The request carries the agent's new public key and is checked against that same key.
            // A request whose signature does not match it gets no reply at all.
            PublicKey key = JMSMessageSecurity.stringToPublicKey(request.getString("PUBLICKEY"));
            if (!JMSMessageSecurity.validateAndCheckWithKey(request, AGENT.toString(), brokerSecurity, key)) {
                return;
            }
            MapMessage reply = brokerSession.createMapMessage();
            reply.setJMSType("CHANGEKEYREPLY");
            // The reply takes the request's message ID as correlation ID and echoes its NONCE
            // unchanged.
            reply.setJMSCorrelationID(request.getJMSMessageID());
            reply.setString("NONCE", request.getString("NONCE"));
            // An empty thumbprint list; the first test then still expects the agent's mode to be
            // ON.
            reply.setString("BROKERTHUMBPRINTS", "");
            reply.setString("STATUS", "OK");
            JMSMessageSecurity.signWithHandler(reply, brokerSecurity);
            // Sends to the request's own reply-to destination, so no reply topic has to be agreed
            // in advance.
            brokerSession.createProducer(request.getJMSReplyTo()).send(reply);
        } catch (Exception e) {
            // Rethrown unchecked because a MessageListener's onMessage declares no checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

    @BeforeAll
    static void startAgent() throws Exception {
        // The vm URLs below use create=false, which connects to an already running embedded broker
        // instead of starting one, so the broker must be up first.
        broker = Hosts.startJms(0);
        // These system properties must be set before Main.Start below.
        System.setProperty(JmsManager.FACTORY_CLASS_PROPERTY, ActiveMQConnectionFactory.class.getName());
        System.setProperty(JmsManager.FACTORY_URL_PROPERTY, "vm://hosts?create=false");
        agentKeys = JMSMessageSecurity.makeKeyPair();
        brokerKeys = JMSMessageSecurity.makeKeyPair();
        brokerSecurity = new AgentMessageSecurityHandler(false);
        brokerSecurity.configure(MSSecMode.ON, MessageSecurityKeyStore.BrokerIdentity, brokerKeys.getPrivate(),
                brokerKeys.getPublic(), null, null);

        brokerConnection = new ActiveMQConnectionFactory("vm://hosts?create=false").createTopicConnection();
        brokerConnection.start();
        brokerSession = brokerConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // A second session for the listener: a JMS session is single-threaded, and brokerSession
        // is used for synchronous sends from the test thread.
        Session listenerSession = brokerConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The selector keeps this listener to CHANGEKEY messages only.
        listenerSession.createConsumer(listenerSession.createTopic("desktopcontrol"), "JMSType = 'CHANGEKEY'")
                .setMessageListener(AgentBusLinkTest::answerChangeKey);

        config = new TestConfig();
        // The instance created here is the one the handler and later tests reach through
        // GetSingletonInstance.
        Main main = Main.CreateInstance("desk1", JMSMessageSecurity.makeEncryptionKeyPair(), null);
        main.setAgentJmsConfig(config);
        // Each request is echoed, wrapped in TERMINALRESPONSE and addressed to the request's JMS
        // message ID, so the first test can compare the reply text exactly.
        main.setMessageHandler(new TopicMessageManager.TopicMessageHandler() {
            public void onMessage(ComponentMessage message) {
                requests.add(message);
                try {
                    ComponentResponse response = new ComponentResponse();
                    response.setReplyToJMSMsgId(message.getJMSMessageId());
                    response.setMessageText("<TERMINALRESPONSE>" + message.getMessageText() + "</TERMINALRESPONSE>");
                    Main.GetSingletonInstance().getTopicMessageResponder().putMessage(response);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            // Both remaining callbacks hand straight back to the agent's own topic message
            // manager.
            public void discardMessage(String msgId) {
                Main.GetSingletonInstance().getTopicMessageManager().discardMessage(msgId);
            }

            public String unwrapMessageDataEncryptionKey(String key) {
                return Main.GetSingletonInstance().getTopicMessageManager().unwrapMessageDataEncryptionKey(key);
            }
        });
        // Start returns before the link is up; the loop polls up to 200 × 50 ms, about 10 s,
        // before the assertion gives up.
        main.Start(SERVER_DN, null, null, null, "ON", AGENT.toString(), null, null, "1", null);
        for (int i = 0; i < 200 && !main.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertTrue(main.isConnected(), "agent connected");
    }

    @AfterAll
    static void stopAgent() throws Exception {
        Main.GetSingletonInstance().Stop();
        // The broker-side connection is closed before the broker itself is stopped.
        brokerConnection.close();
        broker.stop();
    }

    /** Publishes a request on the agent's topic and returns the reply, or null. */
    static Message request(String text, boolean signed) throws Exception {
        // A fresh temporary topic per call, so each call receives only the reply to its own
        // request.
        Topic replyTopic = brokerSession.createTemporaryTopic();
        // The consumer exists before the send because a non-durable topic subscriber never gets
        // messages published before it subscribed.
        MessageConsumer replies = brokerSession.createConsumer(replyTopic);
        TextMessage request = brokerSession.createTextMessage(text);
        request.setJMSReplyTo(replyTopic);
        if (signed) {
            JMSMessageSecurity.signWithHandler(request, brokerSecurity);
        }
        MessageProducer producer = brokerSession.createProducer(brokerSession.createTopic("cmsAgent." + SERVER_DN));
        producer.send(request);
        // An unsigned request is expected to go unanswered, so it waits only 1 s; a signed one may
        // take up to 10 s.
        return replies.receive(signed ? 10000 : 1000);
    }

    @Test
    void pairedAgentAnswersSignedRequestsOnly() throws Exception {
        // paired is set only by TestConfig.pairOverJmsComplete, so this shows the CHANGEKEY
        // exchange with answerChangeKey completed.
        assertTrue(config.paired, "paired over JMS");
        assertEquals(MSSecMode.ON, config.msMode);

        // The forged request never reaches the message handler, which is why requests holds
        // exactly one entry at the end.
        assertEquals(null, request("<COMMAND>Forged</COMMAND>", false));
        Message reply = request("<COMMAND>ListSessions</COMMAND>", true);
        assertNotNull(reply);
        assertEquals("<TERMINALRESPONSE><COMMAND>ListSessions</COMMAND></TERMINALRESPONSE>", ((TextMessage) reply).getText());
        assertEquals(SERVER_DN, reply.getStringProperty("ServerDn"));
        // The reply must be signed with the agent's private key under the agent identity.
        assertTrue(JMSMessageSecurity.validateAndCheckWithKey(reply, AGENT.toString(), brokerSecurity, agentKeys.getPublic()));
        assertEquals(1, requests.size());
    }

    @Test
    void brokerThumbprintsSwitchTheSecurityMode() {
        // Uses a fresh TestConfig rather than the shared one, so the running agent's mode stays
        // untouched.
        TestConfig settings = new TestConfig();
        assertTrue(settings.updateThumbprints("SHA_256=ab:cd;SHA_256=ef:01"));
        assertEquals(MSSecMode.ENHANCED, settings.msMode);
        assertFalse(settings.updateThumbprints("SHA_256=ab:cd"));
        assertFalse(settings.updateThumbprints(""), "outside FIPS a blank list keeps ENHANCED");
        assertEquals(MSSecMode.ENHANCED, settings.msMode);
    }

    @Test
    void eventLoggerServicePublishesSignedEvents() throws Exception {
        // Subscribed before the service is asked to send, for the same reason as in request.
        MessageConsumer events = brokerSession.createConsumer(brokerSession.createTopic("EventTopic_localhost"));
        // Starts the service that the SendMsg calls below address by name.
        EventLoggerService.main(new String[0]);
        PropertyBag request = new PropertyBag();
        PropertyBag response = new PropertyBag();
        // A request without a type is refused, and the reason is returned in the response bag.
        assertEquals(MessageHandler.RESULT_FAILED, MessageHandler.SendMsg("EventLoggerService", "sendEvent", request, response));
        assertEquals("Expected a value for type.", response.getErrorText());

        // The type travels as its numeric id; MachineName comes back as a map entry of the
        // published event.
        request.setInt("type", EventType.AGENT_STARTUP.getId());
        PropertyBag attributes = new PropertyBag();
        attributes.set("MachineName", "desk1");
        request.setBag("attributes", attributes);
        assertEquals(MessageHandler.RESULT_OK, MessageHandler.SendMsg("EventLoggerService", "sendEvent", request, response));
        MapMessage event = (MapMessage) events.receive(10000);
        assertNotNull(event);
        assertEquals("desk1", event.getString("MachineName"));
        assertTrue(JMSMessageSecurity.validateAndCheckWithKey(event, AGENT.toString(), brokerSecurity, agentKeys.getPublic()));
    }

    @Test
    void timingProfilerServicePublishesSignedProfiles() throws Exception {
        // Subscribed before sending so the profile is not published ahead of the consumer.
        MessageConsumer profiles = brokerSession.createConsumer(brokerSession.createTopic("TimingProfilerTopic"));
        TimingProfilerService.main(new String[0]);
        PropertyBag timing = new PropertyBag();
        timing.set("type", "LaunchTimingProfiler");
        PropertyBag logon = new PropertyBag();
        logon.set("duration", "1200");
        timing.setBag("clientLogon", logon);
        assertEquals(MessageHandler.RESULT_OK,
                MessageHandler.SendMsg("TimingProfilerService", "SendTimingProfiler", timing, new PropertyBag()));
        TextMessage profile = (TextMessage) profiles.receive(10000);
        assertNotNull(profile);
        // The profile arrives as JSON text, with the nested bag as a nested object whose values
        // stay strings.
        JSONObject json = new JSONObject(profile.getText());
        assertEquals("LaunchTimingProfiler", json.getString("type"));
        assertEquals("1200", json.getJSONObject("clientLogon").getString("duration"));
        assertTrue(JMSMessageSecurity.validateAndCheckWithKey(profile, AGENT.toString(), brokerSecurity, agentKeys.getPublic()));
    }

    /** Last, as it stops the link: what the agent queued just before the stop still goes out. */
    @Test
    @Order(Integer.MAX_VALUE)
    void stopSendsWhatWasQueuedBeforeTheLinkCloses() throws Exception {
        // Both consumers are created before Stop, so anything flushed during the stop is still
        // received.
        MessageConsumer notifications = brokerSession.createConsumer(brokerSession.createTopic("desktopcontrol"), "JMSType = 'NOTIFICATION'");
        MessageConsumer events = brokerSession.createConsumer(brokerSession.createTopic("EventTopic_localhost"));
        Main main = Main.GetSingletonInstance();
        ComponentResponse shutdown = new ComponentResponse();
        shutdown.setMessageText("SHUTDOWN");
        // Both messages are queued on the publishing managers rather than sent directly, and Stop
        // follows at once; the receives show that stopping drains the queues.
        main.getTopicPublishingManager().putMessage(shutdown);
        main.getEventPublishingManager().putMessage(new EventLogger().create(EventType.AGENT_SHUTDOWN));
        main.Stop();

        TextMessage notification = (TextMessage) notifications.receive(10000);
        assertNotNull(notification);
        assertEquals("SHUTDOWN", notification.getText());
        MapMessage event = (MapMessage) events.receive(10000);
        assertNotNull(event);
        assertEquals(EventType.AGENT_SHUTDOWN, EventJMSUtil.eventFromMapMessage(event).getType());
    }

    /** The agent configuration, held in memory. */
    static final class TestConfig extends AgentJmsConfig {
        /**
         * volatile because the agent's threads write paired and msMode while test threads read
         * them.
         */
        volatile boolean paired;
        volatile MSSecMode msMode = MSSecMode.ON;
        /**
         * Created once per config so every getEncryptionKey call returns the same pair.
         */
        final KeyPair encryptionKeys = JMSMessageSecurity.makeEncryptionKeyPair();

        public void init() {}
        public int getAsyncSessionSeconds() { return 150; }
        /**
         * The same public key that answerChangeKey and request sign against.
         */
        public PublicKey getBrokerPublicKey() { return brokerKeys.getPublic(); }
        public String getBrokerSSLCertificateThumbprint() { return null; }
        public void setBrokerSSLCertificateThumbprint(String thumbprint) {}
        /**
         * A single broker, "localhost".
         */
        public Collection getBrokers() { return Collections.singletonList("localhost"); }
        public void setBrokers(String brokers) {}
        public Identity getIdentity() { return AGENT; }
        public String getInfrastructureZone() { return "site1"; }
        protected PrivateKey getLegacyPrivateKey() { return null; }
        public MSSecMode getMsMode() { return msMode; }
        public void setMsMode(MSSecMode mode) { msMode = mode; }
        public int getManagedCertificateAdvanceRollOver() { return 0; }
        public PrivateKey getPrivateKey() { return agentKeys.getPrivate(); }
        public PublicKey getPublicKey() { return agentKeys.getPublic(); }
        public String getAgentSSLCertificateThumbprint() { return null; }
        public void setAgentSSLCertificateThumbprint(String thumbprint) {}
        public String getServerDn() { return SERVER_DN; }
        public String getServerDnsName() { return "desk1.example"; }
        public String getServerPoolDn() { return null; }
        public boolean isManaged() { return true; }
        public boolean isPaired() { return paired; }
        /**
         * The only place paired becomes true.
         */
        protected void pairOverJmsComplete() { paired = true; }
        public long getCmsMessageTtl() { return 300000; }
        /**
         * Change-key messages live 10 s, and the agent waits 10 s for a reply.
         */
        public long getChangeKeyMessageTtl() { return 10000; }
        public long getChangeKeyResponseTimeout() { return 10000; }
        public KeyPair getEncryptionKey() { return encryptionKeys; }
        /**
         * Re-pairing is disabled: no key pair is created and none is stored.
         */
        public boolean shouldCreateRePairingKeyPair() { return false; }
        public KeyPair createRePairingKeyPair() { return null; }
        public KeyPair getRePairingKey() { return null; }
        public void setRePairingKey(KeyPair keyPair) {}
        public KeyPair getGoldenImageKeypair() { return null; }
        public void setIcaParameter(String key, String value) {}
    }
}
