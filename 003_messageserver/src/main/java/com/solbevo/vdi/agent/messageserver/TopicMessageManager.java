/*
 * Subscribes this agent to its JMS topics and turns each incoming message into either an inline
 * action or a queued message for other code to consume. setup creates up to four subscribers: a
 * WTS topic filtered by zone, server and pool, a session topic, a server-specific topic and a CMS
 * agent topic, all with this object as listener. onMessage drops messages addressed to another
 * server DN, validates and decrypts when security is on, and records the reply destination and
 * sender key under the message ID in the manager's maps. Three control types are handled inline,
 * with replies queued on TopicMessageResponder, which looks those map entries up by the same ID.
 * Every other message goes on messageQueue, drained by retrieveMessage or by executeTask into the
 * registered handler.
 */
package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.commonutils.SAXReaderFactory;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;
import com.swiftmq.swiftlet.auth.AuthenticationException;

import java.io.StringReader;
import java.security.KeyPair;

import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class TopicMessageManager extends AbstractJmsConnectionUser implements ExceptionListener,
        MessageListener {

    private static final Logger logger = Logger.getLogger(TopicMessageManager.class);

    private Topic cmsAgentTopic = null;
    private Topic wtsTopic = null;
    private Topic sessionTopic = null;
    private Topic serverTopic = null;
    private TopicSubscriber cmsAgentSubscriber = null;
    private TopicSubscriber wtsSubscriber = null;
    private TopicSubscriber sessionSubscriber = null;
    private TopicSubscriber serverSubscriber = null;
    private String serverDn = null;
    /**
     * Shared between the listener thread, which puts in onMessage, and the consumers in
     * retrieveMessage and executeTask; no capacity is given, so put does not wait for space in
     * practice.
     */
    final java.util.concurrent.LinkedBlockingQueue messageQueue = new java.util.concurrent.LinkedBlockingQueue();
    /**
     * Created on the first readId or readElement call and then reused for every later parse.
     */
    private SAXReader saxReader = null;
    /**
     * When null, queued messages leave only through retrieveMessage; when set, onMessage calls c()
     * after queuing and executeTask pushes messages to it.
     */
    private TopicMessageHandler messageHandler = null;

    public TopicMessageManager(JmsConnectionManager manager) {
        super(manager);
    }

    public TopicMessageManager(JmsConnectionManager manager, TopicMessageHandler messageHandler) {
        super(manager);
        this.messageHandler = messageHandler;
    }

    @Override
    public void onException(JMSException e) {
        a(e);
    }

    /**
     * Every subscriber this class creates is made here with this object as listener, so all of its
     * topics feed onMessage.
     */
    private TopicSubscriber subscribe(final Topic topic, final String selector) throws JMSException {
        final TopicSubscriber s = b().createSubscriber(topic, selector, true);
        s.setMessageListener(this);

        if (logger.isDebugEnabled()) {
            logger.debug("Listening on " + s.getTopic() + ", with JMS selector set to: "
                    + selector);
        }

        return s;
    }

    @Override
    public void setup() throws JMSException {
    	String selector = null;
        super.setup();

        final AgentJmsConfig config = getManager().getConfig();
        final String serverDn = config.getServerDn();
        final String serverPoolDn = config.getServerPoolDn();
        final String infrastructureZone = config.getInfrastructureZone();
        final boolean managed = config.isManaged();
        // Kept for onMessage, which compares each message's ServerDn property against it.
        this.serverDn = serverDn;

        if (useWtsTopics()) {
            // Topic for jobs/queries handled by WTS Agent
            final String asyncSelector = "(IncludeAsyncSessions is null or IncludeAsyncSessions = 'true')";
            String wtsSelector;
            if (serverPoolDn != null && serverPoolDn.length() > 0) {
                // Each property passes when it is absent or equal. For zone "z1", server "srv1"
                // and pool "pool1", a message with ServerDn "srv1" and no ServerPoolDn is
                // selected, but one with ServerPoolDn "pool2" is not.
                wtsSelector = "(InfrastructureZone is null or InfrastructureZone = '" + infrastructureZone + "') AND"
                        + " (ServerDn is null or ServerDn = '" + serverDn + "') AND"
                        + " (ServerPoolDn is null or ServerPoolDn = '" + serverPoolDn + "') AND " + asyncSelector;
                // For pool "pool1" and server "srv1", the server topic is named "pool1.srv1".
                selector = serverPoolDn + '.' + serverDn;
            } else {
                if (managed) {
                    logger.warn("Configuring topic selector without a valid serverPoolDn");
                }

                // Without a server pool DN, only messages without a ServerPoolDn are selected
                wtsSelector = "(InfrastructureZone is null or InfrastructureZone = '" + infrastructureZone + "') AND"
                        + " (ServerDn is null or ServerDn = '" + serverDn + "') AND"
                        + " (ServerPoolDn is null) AND " + asyncSelector;
            }

            wtsTopic = b().createTopic("wtsTopic");
            // No AuthenticationException catch surrounds these subscriptions, so a failure here
            // leaves setup without creating the server or CMS topics.
            wtsSubscriber = subscribe(wtsTopic, wtsSelector);

            // Additional Topic for info about terminal sessions
            sessionTopic = b().createTopic("sessiontopic");
            // The session topic is filtered only by the async condition, not by server or pool.
            sessionSubscriber = subscribe(sessionTopic, asyncSelector);
        } else {
            // Outside the WTS path, the server topic is named by the bare server DN. A null DN is
            // only logged, so setup still continues to the session and CMS topics.
            selector = serverDn;

            if (selector == null) {
                logger.error("No server DN, unable to setup JMS listener");
            }

            // An AuthenticationException here is logged and setup goes on, so a refused session
            // topic does not block the server and CMS subscriptions.
            try {
                sessionTopic = b().createTopic("sessiontopic");
                sessionSubscriber = subscribe(sessionTopic, null);
            } catch (final AuthenticationException expt) {
                logger.warn("Unable to subscribe to topic sessiontopic: " + expt.getMessage());
            }
        }

        if (selector != null) {
            serverTopic = b().createTopic(selector);
            serverSubscriber = subscribe(serverTopic, null);
            serverSubscriber.setMessageListener(this);
        }

        // Topic for CMS related messages
        String cmsTopic = "cmsAgent";

        // Different topic for DaaS agent
        if (serverPoolDn != null && serverPoolDn.length() > 0 && !getManager().getConfig().isDaaSAgent()) {
            cmsTopic += '.' + serverPoolDn + '.' + serverDn;
        } else {
            cmsTopic += '.' + serverDn;
        }

        try {
            cmsAgentTopic = b().createTopic(cmsTopic);

            // We're creating this subscription with "no local" - ie, it wont
            // receive messages published by itself
            cmsAgentSubscriber = subscribe(cmsAgentTopic, null);
        } catch (final AuthenticationException expt) {
            // A refused CMS subscription leaves cmsAgentSubscriber null, which teardown already
            // tolerates.
            logger.warn("Unable to subscribe to topic " + cmsTopic + ": " + expt.getMessage());
        }
    }

    @Override
    public void teardown() throws JMSException {
        // Each subscriber is nulled after closing, so a second teardown skips it. The finally
        // block runs the parent teardown even when a close throws.
        try {
            if (wtsSubscriber != null) {
                wtsSubscriber.close();
                wtsSubscriber = null;
            }

            if (sessionSubscriber != null) {
                sessionSubscriber.close();
                sessionSubscriber = null;
            }

            if (serverSubscriber != null) {
                serverSubscriber.close();
                serverSubscriber = null;
            }

            if (cmsAgentSubscriber != null) {
                cmsAgentSubscriber.close();
                cmsAgentSubscriber = null;
            }
        } finally {
            super.teardown();
        }
    }

    /**
     * Parses the text body as XML and returns the text of the ID element directly under the root.
     * For example, "<REQ><ID>42</ID></REQ>" gives "42". It throws for a non-text message, a null
     * body, malformed XML (logged, then rethrown) or a missing ID.
     */
    private String readId(final Message message) throws Exception {
        Document msgDoc = null;
        Element rootElement = null;
        Element idElement = null;
        String msgId = null;
        String text = null;

        if (saxReader == null) {
            saxReader = SAXReaderFactory.create();
        }

        if (message instanceof TextMessage) {
            final TextMessage txtMsg = (TextMessage) message;
            text = txtMsg.getText();

            if (text != null) {
                // Parse the XML and retrieve the ID element
                try {
                    msgDoc = saxReader.read(new InputSource(new StringReader(text)));
                } catch (final Exception e) {
                    logger.error("Unable to process malformed XML - " + e.getMessage());

                    throw e;
                }

                rootElement = msgDoc.getRootElement();
                idElement = rootElement.element("ID");

                if (idElement != null) {
                    msgId = idElement.getText();
                } else {
                    throw new Exception("No ID element present in request");
                }
            } else {
                throw new Exception("Received message did not contain any text");
            }
        } else {
            throw new Exception("Received message is not a TextMessage");
        }

        return msgId;
    }

    /**
     * Works like readId for any named child of the root, reusing text to hold the result. For
     * "<REQ><BROKERS>b1 b2</BROKERS></REQ>" and "BROKERS" it returns "b1 b2".
     */
    private String readElement(final Message message, final String elementName) throws Exception {
        Document msgDoc = null;
        Element rootElement = null;
        Element element = null;
        String text = null;

        if (saxReader == null) {
            saxReader = SAXReaderFactory.create();
        }

        if (message instanceof TextMessage) {
            final TextMessage txtMsg = (TextMessage) message;
            text = txtMsg.getText();

            if (text != null) {
                // Parse the XML and retrieve the requested element
                try {
                    msgDoc = saxReader.read(new InputSource(new StringReader(text)));
                } catch (final Exception e) {
                    logger.error("Unable to process malformed XML - {}", e.getMessage());

                    throw e;
                }

                rootElement = msgDoc.getRootElement();
                element = rootElement.element(elementName);

                if (element != null) {
                    text = element.getText();
                } else {
                    throw new Exception(String.format("No %s element present in request", elementName));
                }
            } else {
                throw new Exception("Received message did not contain any text");
            }
        } else {
            throw new Exception("Received message is not a TextMessage");
        }

        return text;
    }

    @Override
    public void onMessage(final Message message) {
        try {
            if (logger.isTraceEnabled()) {
                try {
                    @SuppressWarnings("unused")
                    final
                    java.util.Enumeration enumProps = message.getPropertyNames();
                } catch (JMSException jmsex) {
                    logger.trace("Unable to obtain properties for msg.");
                }
                logger.trace("TopicMessageManager received message: {}.", message);
            }
            String msgServerDn = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(message, "ServerDn");
            // An absent or empty ServerDn property means the message is for every server.
            // Otherwise it must match this server's DN, ignoring case, so "SRV1" matches "srv1".
            if (msgServerDn != null && msgServerDn.length() > 0) {
                if (!msgServerDn.equalsIgnoreCase(serverDn)) {
                    logger.trace("Rejecting message intended for " + msgServerDn);
                    return;
                }
            }
            if (isSecurityEnabled()) {
                // DaaS agents, untyped messages and every type except CmsDesktopAgentConfig are
                // checked against the broker identity. A non-DaaS agent's CmsDesktopAgentConfig is
                // checked against the CSMS identity instead. A failed check returns before any map
                // entry is recorded.
                if (getManager().getConfig().isDaaSAgent() || message.getJMSType() == null
                        || !"CmsDesktopAgentConfig".equalsIgnoreCase(message.getJMSType())) {
                    if (!JMSMessageSecurity.validateAndCheckWithHandler(message,
                            MessageSecurityKeyStore.BrokerIdentity.toString(), getManager()
                                    .getAgentMessageSecurityHandler())) {
                        logger.error("Message validation failed, ignoring.");
                        return;
                    }
                } else {
                    if (!JMSMessageSecurity.validateAndCheckWithHandler(message,
                            Identity.IdentityType.CSMS.toString(), getManager()
                                    .getAgentMessageSecurityHandler())) {
                        logger.error("Message validation failed, ignoring.");
                        return;
                    }

                }
                // Runs only after validation succeeds and before the body is read further down,
                // using the agent's own private encryption key.
                JMSMessageSecurity.decryptIfNeeded(message, getManager()
                        .getAgentMessageSecurityHandler().getKeyStore()
                        .getMyPrivateEncryptionKey());
            }
            // Make note of message id, reply destination and encryption key

            String id = message.getJMSMessageID();

            // The JMS message ID keys both manager maps. TopicMessageResponder later finds the
            // reply destination and the sender's public key under this ID. A message without an ID
            // still gets processed, but no destination is recorded for a reply.
            if (id != null) {
                Destination replyTo = message.getJMSReplyTo();
                if (replyTo != null) {
                    getManager().getDestinationMap().put(id, replyTo);
                }
                if (isSecurityEnabled() && JMSMessageSecurity.hasPublicEncryptionKeyAttached(message)) {
                    getManager().getEncryptionMap()
                    .put(id, JMSMessageSecurity.extractPublicEncryptionKey(message));
                }
            }

            String messageType = message.getJMSType();
            // The body goes to config.a, and a true result triggers needReconnect. No reply is
            // sent, so the finally block always clears this message's map entries.
            if ("ReconfigureThumbprints".equalsIgnoreCase(messageType)) {
                boolean reconnect = false;
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Handling reconfigure thumbprints request");
                    }
                    if (message instanceof TextMessage) {
                        TextMessage tm = (TextMessage) message;
                        String thumbprints = tm.getText();
                        logger.debug("Received thumbprints at agent: {}", thumbprints);
                        AgentJmsConfig config = getManager().getConfig();
                        reconnect = config.a(thumbprints);
                        if (reconnect) {
                            logger.debug("Mode changed, re-connecting to JMS");
                            getManager().needReconnect();
                        }
                    } else {
                        logger.error("Unexpected message type received for ReconfigureThumbprints");
                    }
                } finally {
                    discardMessage(message.getJMSMessageID());
                }
            } else if ("CycleJmsCertificate".equalsIgnoreCase(messageType)) {
                // The certificate is cycled through the registered AgentCertificateGeneration user
                // if one exists. A reply is queued either way when a responder is registered. On
                // success the map entries stay for the responder; only the generic catch below
                // removes them.
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Handling cycle certificate request");
                    }
                    final AgentCertificateGeneration certGen = (AgentCertificateGeneration) getManager()
                            .getJmsConnectionUser(AgentCertificateGeneration.class);
                    if (certGen == null) {
                        logger.error("Failed to obtain agent certificate generator");
                    } else {
                        certGen.cycleCertificate();
                    }

                    TopicMessageResponder responder = (TopicMessageResponder) getManager()
                            .getJmsConnectionUser(TopicMessageResponder.class);

                    if (responder != null) {
                        // Throws when the body is not XML with an ID element. That falls into the
                        // generic catch, which discards the map entries.
                        String msgId = readId(message);
                        ComponentResponse msg = new ComponentResponse();
                        // Keyed by the incoming JMS message ID, which is where the destination and
                        // key were stored above.
                        msg.setReplyToJMSMsgId(message.getJMSMessageID());

                        AgentJmsConfig config = getManager().getConfig();
                        String myDn = config.getServerDn();
                        String spDn = config.getServerPoolDn();
                        String farmName = config.getServerDnsName();

                        StringBuilder sb = new StringBuilder(1024);
                        sb.append("<?xml version=\"1.0\"?>");
                        sb.append("<TERMINALRESPONSE>");
                        sb.append("   <ID>" + msgId + "</ID>");
                        sb.append("   <SERVERDN>" + myDn + "</SERVERDN>");
                        sb.append("   <SERVERPOOLDN>" + spDn + "</SERVERPOOLDN>");
                        sb.append("   <SERVERDNSNAME>" + farmName + "</SERVERDNSNAME>");
                        sb.append("</TERMINALRESPONSE>");

                        msg.setMessageText(sb.toString());

                        responder.putMessage(msg);
                    } else {
                        logger.error("Failed to obtain topic responder");
                    }
                } catch (InterruptedException iex) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Interrupted while adding response message to responder");
                    }
                } catch (Exception ex) {
                    logger.error("Failed to add response message to responder:" + ex.getMessage());
                    if (logger.isDebugEnabled()) {
                        logger.debug("Failed to add response message to responder:"
                                + ex.getMessage(), ex);
                    }
                    discardMessage(message.getJMSMessageID());
                }
            } else if ("SetGoldenImage".equals(messageType)) {
                try {
                    final AgentJmsConfig config = getManager().getConfig();

                    if (config.isManaged()) {
                        logger.debug("Ignoring SetGoldenImage request - managed agent");
                        discardMessage(message.getJMSMessageID());
                        return;
                    }

                    if (config.isDaaSAgent()) {
                        logger.debug("Ignoring SetGoldenImage request - DaaS agent");
                        discardMessage(message.getJMSMessageID());
                        return;
                    }

                    logger.debug("Received SetGoldenImage request");

                    if (message instanceof TextMessage) {
                        final TextMessage textMessage = (TextMessage) message;
                        final String filter = textMessage.getText();
                        // The BROKERS list is read and stored in the config before the key pair is
                        // checked. A missing BROKERS element throws into the generic catch below.
                        final String brokers = readElement(message, "BROKERS");
                        logger.debug("Received brokers list {}", brokers);
                        config.setBrokers(brokers);
                        KeyPair goldenImageKey = config.getGoldenImageKey();
                        // The key pair is created only when the config has none, then stored
                        // there. Repeated requests therefore return the same public key.
                        if (goldenImageKey == null) {
                            logger.debug("Golden image key pair is null, creating new");
                            goldenImageKey = JMSMessageSecurity.makeKeyPair();
                            config.setGoldenImageKey(goldenImageKey);
                        }

                        final String encodedPublicKey = JMSMessageSecurity.keyToString(goldenImageKey.getPublic());

                        logger.debug("Golden image public key is {}", encodedPublicKey);

                        final TopicMessageResponder responder = (TopicMessageResponder) getManager()
                                .getJmsConnectionUser(TopicMessageResponder.class);

                        if (responder != null) {
                            final ComponentResponse msg = new ComponentResponse();
                            msg.setReplyToJMSMsgId(message.getJMSMessageID());

                            final String msgId = readId(message);
                            final String myDn = config.getServerDn();
                            final String spDn = config.getServerPoolDn();
                            final String farmName = config.getServerDnsName();

                            final StringBuilder sb = new StringBuilder(1024);
                            sb.append("<?xml version=\"1.0\"?>");
                            sb.append("<TERMINALRESPONSE>");
                            sb.append("   <ID>" + msgId + "</ID>");
                            sb.append("   <SERVERDN>" + myDn + "</SERVERDN>");
                            sb.append("   <SERVERPOOLDN>" + spDn + "</SERVERPOOLDN>");
                            sb.append("   <SERVERDNSNAME>" + farmName + "</SERVERDNSNAME>");
                            // The same reply layout as the certificate case, plus the encoded
                            // golden image public key.
                            sb.append("   <PUB_KEY>" + encodedPublicKey + "</PUB_KEY>");
                            sb.append("</TERMINALRESPONSE>");

                            msg.setMessageText(sb.toString());

                            responder.putMessage(msg);

                        } else {
                            logger.error("Failed to obtain topic responder");
                        }

                    } else {
                        logger.error("Unexpected message type received for {}", messageType);
                    }
                } catch (MessageSecurityException mse) {
                    logger.error("Error generating golden image key: " + mse.getMessage(), mse);

                    discardMessage(message.getJMSMessageID());

                } catch (Exception ex) {
                    logger.error("Error generating SetGoldenImage response: " + ex.getMessage(), ex);
                    discardMessage(message.getJMSMessageID());
                }
            } else {
                // Every type not handled above is queued with its map entries intact, so a
                // consumer can still reply to it later.
                messageQueue.put(message);

                if (messageHandler != null) {
                    // c() is called only when a handler is registered; without one, messages wait
                    // for retrieveMessage.
                    c();
                }
            }
        } catch (final Exception exp) {
            logger.debug("Unable to process incoming message", exp);
        }
    }

    /**
     * Polls in 5-second slices so isFinished is rechecked at least that often while waiting.
     * Shutdown is checked after the loop, so once finished it throws InterruptedException instead
     * of returning a message.
     */
    public ComponentMessage retrieveMessage() throws InterruptedException {
        Message message = null;

        while (message == null && !this.isFinished()) {
            message = (Message) messageQueue.poll(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
        }

        if (this.isFinished()) {
            throw new InterruptedException("shutting down");
        }

        return new ComponentMessage(message);
    }

    /**
     * Removes only the reply destination and key kept under this ID; a queued message with that ID
     * stays in messageQueue.
     */
    public void discardMessage(final String id) {
        try {
            // Just get rid of the reference.
            (getManager().getDestinationMap()).remove(id);
            (getManager().getEncryptionMap()).remove(id);
        } catch (final Exception e) {
            logger.error("Attempt to remove unknown message.");
        }
    }

    /**
     * Unwraps the key through the agent's security handler and returns its cipher string before
     * try-with-resources closes the DestroyableString. Any failure is logged and returns "", so an
     * empty result is the only failure signal.
     */
    public String unwrapMessageDataEncryptionKey(final String key) {
        try {
            logger.trace("unwrapMessageDataEncryptionKey, key value : {}", key);

            try (final DestroyableString unwrappedKey = JMSMessageSecurity
                    .unwrapDataEncryptionKey(key, getManager()
                            .getAgentMessageSecurityHandler())) {
                return unwrappedKey.getCipherString();
            }
        } catch (final Exception e) {
            logger.error("Error unwrapping message data encryption key : {}", e.toString());
            return "";
        }

    }

    @Override
    public long executeTask() throws Exception {
        if (messageHandler != null) {
            final TopicMessageHandler handler = messageHandler;
            Message message = null;

            logger.trace("Checking for message");

            message = (Message) messageQueue.poll();

            if (message == null) {
                logger.trace("No message in queue.");
            } else {
                final ComponentMessage response = new ComponentMessage(message);

                handler.onMessage(response);
            }

            if (messageQueue.isEmpty()) {
                return -1L;
            } else {
                return 0L;
            }
        } else {
            logger.trace("No message handler defined, will not schedule another task");
            return -1L;
        }
    }

    /**
     * Subclasses returning false take the server-DN topic path in setup instead of the WTS and
     * pool selectors.
     */
    protected boolean useWtsTopics() {
        return true;
    }

    /**
     * Subclasses returning false skip signature validation, decryption and recording of the
     * sender's encryption key.
     */
    protected boolean isSecurityEnabled() {
        return true;
    }

    /**
     * Receives each queued message wrapped in a ComponentMessage, one per executeTask call.
     */
    public interface TopicMessageHandler {
        void onMessage(final ComponentMessage message);
    }

    public void setMessageHandler(final TopicMessageHandler handler) {
        messageHandler = handler;
    }
}
