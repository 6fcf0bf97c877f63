/*
 * Keeps one topic connection to a broker and the registered connection users running on it.
 * start() submits connect() to the thread pool. connect() tries the configured brokers in random
 * order through connectTo(), which opens the connection, pairs, sets up message security, then
 * sets up the users and marks them ready. A JMS exception or a user's needReconnect() call submits
 * a disconnect followed by a new connect(). The reconnecting flag keeps failures from overlapping,
 * and the synchronized methods keep connecting, disconnecting and stopping from interleaving.
 * Users reach the shared connection, destination map and encryption map through the
 * JmsConnectionManager getters.
 */
package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.swiftmq.jms.SwiftMQConnectionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

import org.apache.commons.lang3.StringUtils;

/**
 * The agent's connection to the message bus. It connects to one of the configured brokers
 * (SSL when a broker thumbprint is known), pairs the agent if needed, configures message
 * security, and then sets up the registered connection users. Any failure reported by a user or
 * by the connection tears everything down and connects again, trying the brokers in turn.
 * <p>
 * The connection normally goes through the SwiftMQ client. If the system property
 * {@value #FACTORY_CLASS_PROPERTY} names a javax.jms.TopicConnectionFactory with a (String url)
 * constructor, that factory is used instead, with the URL from {@value #FACTORY_URL_PROPERTY}
 * in which "{host}" stands for the broker.
 */
public class JmsManager implements JmsConnectionManager, ExceptionListener {

    private static final Logger logger = Logger.getLogger(JmsManager.class);

    public static final String FACTORY_CLASS_PROPERTY = "solbevo.jms.connectionFactoryClass";
    public static final String FACTORY_URL_PROPERTY = "solbevo.jms.connectionFactoryUrl";
    /**
     * Wait before a new round of attempts after every broker in a round has failed.
     */
    private static final long RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(15);

    private final Main main;
    private final String id;
    private final ThreadPoolManager threadPoolManager;
    private final AgentMessageSecurityHandler securityHandler;
    /**
     * Copy-on-write list, so users can be iterated by connect, disconnect and the lookups while
     * addUser runs, with no lock needed.
     */
    private final List<JmsConnectionUser> users = new CopyOnWriteArrayList<>();
    /**
     * Both maps are only created and handed out here; the connection users fill and read them.
     */
    private final Map destinationMap = new ConcurrentHashMap();
    private final Map encryptionMap = new ConcurrentHashMap();
    private volatile TopicConnection connection;
    private volatile String activeRouter;
    /**
     * Starts true so isConnected() is false and needReconnect() is ignored until the first
     * connection completes.
     */
    private volatile boolean reconnecting = true;
    private volatile boolean running;
    private volatile boolean connectedOnce;

    public JmsManager(Main main, String id, ThreadPoolManager threadPoolManager,
            AgentMessageSecurityHandler securityHandler) {
        this.main = main;
        this.id = id;
        this.threadPoolManager = threadPoolManager;
        this.securityHandler = securityHandler;
    }

    /**
     * Registers a user; it is set up on each connection.
     */
    public void addUser(JmsConnectionUser user) {
        users.add(user);
    }

    /**
     * Starts connecting in the background.
     */
    public synchronized void start() {
        // running must be set before the task is submitted, because connect() returns at once when
        // it is false.
        running = true;
        reconnecting = true;
        threadPoolManager.submit(this, this::connect);
    }

    /**
     * Publishes what the publishers still hold, then disconnects and finishes every user; the
     * manager cannot be started again.
     */
    public void stop() {
        // Pending messages are published first, while the users are still ready; after
        // disconnectAndFinish() they would have been torn down.
        publishPending();
        disconnectAndFinish();
    }

    private synchronized void disconnectAndFinish() {
        // Clearing running first makes any scheduled retry or queued reconnect return without
        // connecting. Because this method is synchronized, it waits for a connect already in
        // progress.
        running = false;
        disconnect();
        for (JmsConnectionUser user : users) {
            try {
                user.finished();
            } catch (Exception e) {
                logger.debug("Finishing " + user + " failed: " + e.getMessage());
            }
        }
    }

    /**
     * Runs each ready publisher's task until its queue is empty (the messages queued just before
     * the stop, such as the agent's shutdown notification and event), as its own task would, so
     * they go out before the link closes.
     */
    private void publishPending() {
        for (JmsConnectionUser user : users) {
            if (user instanceof AbstractTopicPublishingManager || user instanceof EventPublishingManager
                    || user instanceof TimingProfilerPublishingManager) {
                AbstractJmsConnectionUser publisher = (AbstractJmsConnectionUser) user;
                // Holds the publisher's own lock, so its regular pool task cannot run
                // executeTask() at the same time. The loop ends once the publisher stops being
                // ready or executeTask() returns anything but 0.
                synchronized (publisher) {
                    try {
                        while (publisher.isReady() && publisher.executeTask() == 0) {
                            logger.trace("Publishing pending messages of " + publisher);
                        }
                    } catch (Exception e) {
                        logger.debug("Publishing pending messages of " + publisher + " failed: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * True while a connection is established and its users are set up.
     */
    public boolean isConnected() {
        return connection != null && !reconnecting;
    }

    private synchronized void connect() {
        if (!running) {
            return;
        }
        // The list is copied because shuffling the configuration's own list would reorder it. With
        // brokers a, b and c, one round tries all three in random order.
        List<String> brokers = new ArrayList<>(getConfig().getBrokers());
        Collections.shuffle(brokers);
        for (String broker : brokers) {
            try {
                connectTo(broker);
                return;
            } catch (Exception e) {
                logger.warn("Unable to connect to message server " + broker + ": " + e.getMessage());
                logger.debug("Connection failure", e);
                // Tears down whatever connectTo() set up before it failed, so the next broker
                // starts from no connection and no set-up users.
                disconnect();
            }
        }
        if (brokers.isEmpty()) {
            logger.warn("No message servers configured");
        }
        // Reached only when every broker failed or none is configured. One retry is scheduled
        // after 15000 ms, unless the manager was stopped meanwhile.
        if (running) {
            threadPoolManager.schedule(this, this::connect, RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    private void connectTo(String broker) throws Exception {
        AgentJmsConfig config = getConfig();
        // SSL is used only when the configuration holds a non-blank broker thumbprint. The same
        // test decides whether certificateThumbprints() reads the agent's thumbprints.
        boolean secure = StringUtils.isNotBlank(config.getBrokerSSLCertificateThumbprint());
        logger.debug("Connecting to message server " + broker + (secure ? " over SSL" : ""));
        TopicConnectionFactory factory = createConnectionFactory(broker, secure);
        Identity identity = config.getIdentity();
        // Without an identity the connection is anonymous. Otherwise the identity string is the
        // user name and the password is null.
        TopicConnection newConnection = identity == null ? factory.createTopicConnection()
                : factory.createTopicConnection(identity.toString(), null);
        // The connection is stored before the later steps, so if pairing or a user setup throws,
        // disconnect() in connect() can still close it.
        connection = newConnection;
        activeRouter = broker;
        // The listener is set before start(), so a failure right after starting still reaches
        // onException.
        newConnection.setExceptionListener(this);
        newConnection.start();

        config.pairOverJms(main, newConnection, certificateThumbprints(config), false, broker);
        config.configureMessageSecurity(securityHandler);
        // The key pair given to Main is used only when the configured message security left the
        // key store without a private encryption key.
        if (securityHandler.getKeyStore().getMyPrivateEncryptionKey() == null && main.getEncryptionKeyPair() != null) {
            securityHandler.getKeyStore().setMyEncryptionKeyPair(main.getEncryptionKeyPair());
        }

        for (JmsConnectionUser user : users) {
            user.setup();
        }
        // On the first connection, reconnecting is cleared before users are marked ready, so
        // isConnected() is already true during setReady. On later connections it stays true until
        // every user is ready.
        boolean firstConnection = !connectedOnce;
        if (firstConnection) {
            reconnecting = false;
        }
        for (JmsConnectionUser user : users) {
            user.setReady(true);
        }
        reconnecting = false;
        connectedOnce = true;
        logger.info("Connected to message server " + broker);

        // The report is sent on the pool after each successful connection, so the brokers learn
        // the session state again after a reconnect.
        AsyncSessionReportGenerator generator = main.getReportGenerator();
        if (generator != null) {
            threadPoolManager.submit(this, generator::generateReport);
        }
    }

    private List certificateThumbprints(AgentJmsConfig config) {
        Identity identity = config.getIdentity();
        // Anonymous or non-SSL connections pair with an empty list. A failure to read the
        // thumbprints is logged and also gives an empty list, so connecting continues.
        if (identity == null || StringUtils.isBlank(config.getBrokerSSLCertificateThumbprint())) {
            return Collections.emptyList();
        }
        try {
            return config.getCertificateManager().getCertificateThumbprints(identity.toString(), false);
        } catch (Exception e) {
            logger.warn("Unable to read the agent certificate thumbprints: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    private TopicConnectionFactory createConnectionFactory(String broker, boolean secure) throws Exception {
        String factoryClass = System.getProperty(FACTORY_CLASS_PROPERTY);
        if (factoryClass != null) {
            // Without the URL property the template is "{host}" alone, so the URL is just the
            // broker name. The class needs a public constructor taking one String, and any
            // reflection failure goes back to connect(), which moves on to the next broker.
            String url = System.getProperty(FACTORY_URL_PROPERTY, "{host}").replace("{host}", broker);
            return (TopicConnectionFactory) Class.forName(factoryClass).getConstructor(String.class).newInstance(url);
        }
        Map properties = CustomizationSupport.createJmsPropertiesMap(broker, secure, getConfig().isDaaSAgent(), false);
        return (TopicConnectionFactory) SwiftMQConnectionFactory.create(properties);
    }

    private synchronized void disconnect() {
        for (JmsConnectionUser user : users) {
            try {
                // Only ready users are switched off, but every user is torn down, so a user that
                // failed during setup is cleaned up too. A failing user is logged and the others
                // are still torn down.
                if (user.isReady()) {
                    user.setReady(false);
                }
                user.teardown();
            } catch (Exception e) {
                logger.debug("Tearing down " + user + " failed: " + e.getMessage());
            }
        }
        TopicConnection current = connection;
        // The field is cleared before close(), so createTopicSession() reports "Not connected" and
        // never opens a session on a closing connection.
        connection = null;
        if (current != null) {
            try {
                current.close();
            } catch (JMSException e) {
                logger.debug("Closing the connection failed: " + e.getMessage());
            }
        }
    }

    @Override
    public void onException(JMSException exception) {
        logger.warn("Message server connection failed: " + exception.getMessage());
        needReconnect();
    }

    @Override
    public synchronized void needReconnect() {
        // While a reconnect is pending or under way, or after stop, later calls do nothing, so
        // several failures of one connection lead to a single reconnect.
        if (reconnecting || !running) {
            return;
        }
        reconnecting = true;
        logger.info("Reconnecting to the message server");
        threadPoolManager.submit(this, () -> {
            disconnect();
            connect();
        });
    }

    @Override
    public boolean isReconnecting() {
        return reconnecting;
    }

    @Override
    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        // The volatile field is read once into a local, so a concurrent disconnect() cannot null
        // it between the check and the use.
        TopicConnection current = connection;
        if (current == null) {
            throw new JMSException("Not connected to a message server");
        }
        return current.createTopicSession(transacted, acknowledgeMode);
    }

    @Override
    public Map getDestinationMap() {
        return destinationMap;
    }

    @Override
    public Map getEncryptionMap() {
        return encryptionMap;
    }

    @Override
    public ThreadPoolManager getThreadPoolManager() {
        return threadPoolManager;
    }

    @Override
    public String getActiveRouter() {
        return activeRouter;
    }

    @Override
    public AgentJmsConfig getConfig() {
        return main.getAgentJmsConfig();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public AgentMessageSecurityHandler getAgentMessageSecurityHandler() {
        return securityHandler;
    }

    @Override
    public Object getJmsConnectionUser(Class userClass) {
        // Returns the first registered user of the class or a subclass, or null if there is none.
        for (JmsConnectionUser user : users) {
            if (userClass.isInstance(user)) {
                return user;
            }
        }
        return null;
    }

    @Override
    public List getJmsConnectionUsers(Class userClass) {
        // A new list in registration order, so callers may change it without touching the
        // registry.
        List<JmsConnectionUser> matching = new ArrayList<>();
        for (JmsConnectionUser user : users) {
            if (userClass.isInstance(user)) {
                matching.add(user);
            }
        }
        return matching;
    }

    /**
     * Adds the agent's addressing properties, which the brokers use to attribute the message: the
     * replies are read by ServerDn, the notifications on desktopcontrol by SERVERDN.
     */
    @Override
    public void addHeadersToOutgoingMessage(Message message) throws JMSException {
        AgentJmsConfig config = getConfig();
        setIfPresent(message, "ServerDn", config.getServerDn());
        setIfPresent(message, "ServerDNSName", config.getServerDnsName());
        setIfPresent(message, "ServerPoolDn", config.getServerPoolDn());
        // The same values are set again under upper-case names, because the readers of the two
        // kinds of message expect different spellings.
        setIfPresent(message, "SERVERDN", config.getServerDn());
        setIfPresent(message, "SERVERDNSNAME", config.getServerDnsName());
        setIfPresent(message, "SERVERPOOLDN", config.getServerPoolDn());
        setIfPresent(message, "InfrastructureZone", config.getInfrastructureZone());
    }

    private static void setIfPresent(Message message, String name, String value) throws JMSException {
        // Null configuration values are skipped, so the message never carries a property with a
        // null value.
        if (value != null) {
            message.setStringProperty(name, value);
        }
    }
}
