package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.logger.Logger;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * The agent's message server: one per process (see {@link #GetSingletonInstance()}). It owns the
 * link to the message bus ({@link JmsManager}) and the connection users on it: the topic message
 * manager and responder for broker requests, the publishers of desktop control messages, events
 * and timing profiles, and, on SSL connections, the upkeep of the agent's certificate.
 */
public class Main {

    private static final Logger logger = Logger.getLogger(Main.class);

    /** System property that makes the agent use file based certificates, for simulated agents. */
    public static final String SIMULATED_PROPERTY = "solbevo.agent.simulated";

    private static Main instance;

    private final String name;
    private final KeyPair encryptionKeyPair;
    private final ThreadPoolManager threadPoolManager;
    private volatile AgentJmsConfig agentJmsConfig;
    private volatile AsyncSessionReportGenerator reportGenerator;
    private volatile TopicMessageManager.TopicMessageHandler messageHandler;
    private volatile boolean stopping;
    private volatile boolean invalidConfig;
    private JmsManager jmsManager;
    private TopicMessageManager topicMessageManager;
    private TopicMessageResponder topicMessageResponder;
    private WrappedTopicPublishingManager topicPublishingManager;
    private EventPublishingManager eventPublishingManager;
    private TimingProfilerPublishingManager timingProfilerPublishingManager;
    private String[] startParameters;

    private Main(String name, KeyPair encryptionKeyPair, ThreadPoolManager threadPoolManager) {
        this.name = name;
        this.encryptionKeyPair = encryptionKeyPair;
        this.threadPoolManager = threadPoolManager != null ? threadPoolManager : new ThreadPoolManager("jms-" + name, 4);
    }

    /**
     * Creates the message server of this process, replacing any earlier one.
     *
     * @param name name of the agent, used to label its connection
     * @param encryptionKeyPair the key pair for message encryption when the configuration has none
     * @param threadPoolManager the pool to run on, or null for a pool of its own
     */
    public static synchronized Main CreateInstance(String name, KeyPair encryptionKeyPair, ThreadPoolManager threadPoolManager) {
        instance = new Main(name, encryptionKeyPair, threadPoolManager);
        return instance;
    }

    /**
     * The message server of this process.
     *
     * @throws IllegalStateException if none has been created
     */
    public static synchronized Main GetSingletonInstance() {
        if (instance == null) {
            throw new IllegalStateException("Message server not created");
        }
        return instance;
    }

    /**
     * True for a simulated agent (system property {@value #SIMULATED_PROPERTY}).
     */
    public static boolean isSimulated() {
        return Boolean.getBoolean(SIMULATED_PROPERTY);
    }

    /**
     * Connects to the message bus with the configuration set before. The parameters are those
     * the agent was configured with; {@link #Reconfigure} compares against them.
     *
     * @return true if the connection was started
     */
    public synchronized boolean Start(String serverDn, String compatibleServerDn, String serverPoolDn,
            String infrastructureZone, String msMode, String agentIdentity, String agentPrivateKey,
            String brokerPublicKey, String managed, String asyncInterval) {
        if (agentJmsConfig == null) {
            logger.error("Cannot start the message server of " + name + " without a configuration");
            return false;
        }
        startParameters = new String[] {serverDn, compatibleServerDn, serverPoolDn, infrastructureZone, msMode,
                agentIdentity, agentPrivateKey, brokerPublicKey, managed, asyncInterval};
        stopping = false;
        AgentMessageSecurityHandler securityHandler = new AgentMessageSecurityHandler(true);
        jmsManager = new JmsManager(this, name, threadPoolManager, securityHandler);
        topicMessageManager = new TopicMessageManager(jmsManager, messageHandler);
        topicMessageResponder = new TopicMessageResponder(jmsManager);
        eventPublishingManager = new EventPublishingManager(jmsManager);
        timingProfilerPublishingManager = new TimingProfilerPublishingManager(jmsManager);
        topicPublishingManager = new WrappedTopicPublishingManager(jmsManager);
        jmsManager.addUser(topicMessageManager);
        jmsManager.addUser(topicMessageResponder);
        jmsManager.addUser(new DesktopControlPublishingManager(jmsManager));
        jmsManager.addUser(eventPublishingManager);
        jmsManager.addUser(timingProfilerPublishingManager);
        if (!isSimulated() && StringUtils.isNotBlank(agentJmsConfig.getBrokerSSLCertificateThumbprint())) {
            jmsManager.addUser(new AgentCertificateGeneration(jmsManager));
        }
        logger.info("Starting message server for " + name);
        jmsManager.start();
        return true;
    }

    /**
     * Applies new settings.
     *
     * @return false if they differ from those the connection was started with, so the agent must
     *         restart the message server
     */
    public synchronized boolean Reconfigure(String serverDn, String compatibleServerDn, String serverPoolDn,
            String infrastructureZone, String msMode, String agentIdentity, String agentPrivateKey,
            String brokerPublicKey, String managed, String asyncInterval) {
        String[] parameters = {serverDn, compatibleServerDn, serverPoolDn, infrastructureZone, msMode,
                agentIdentity, agentPrivateKey, brokerPublicKey, managed, asyncInterval};
        if (startParameters == null || !Arrays.equals(startParameters, parameters)) {
            logger.debug("Message server settings changed, restart required");
            return false;
        }
        if (agentJmsConfig != null) {
            agentJmsConfig.reinit();
        }
        return true;
    }

    /**
     * Disconnects from the message bus.
     */
    public synchronized void Stop() {
        stopping = true;
        if (jmsManager != null) {
            logger.info("Stopping message server for " + name);
            jmsManager.stop();
        }
    }

    /**
     * True once {@link #Stop()} has been called.
     */
    public boolean areWeStopping() {
        return stopping;
    }

    /**
     * Marks the configuration as unusable (for example a paired agent without its key).
     */
    public void setInvalidConfig(boolean invalid) {
        if (invalid) {
            logger.error("Agent configuration is not valid for the message server");
        }
        invalidConfig = invalid;
    }

    public boolean isInvalidConfig() {
        return invalidConfig;
    }

    public void setAgentJmsConfig(AgentJmsConfig config) {
        agentJmsConfig = config;
    }

    public AgentJmsConfig getAgentJmsConfig() {
        return agentJmsConfig;
    }

    public void setReportGenerator(AsyncSessionReportGenerator generator) {
        reportGenerator = generator;
    }

    AsyncSessionReportGenerator getReportGenerator() {
        return reportGenerator;
    }

    /**
     * Sets the handler of broker requests; takes effect at once if started.
     */
    public synchronized void setMessageHandler(TopicMessageManager.TopicMessageHandler handler) {
        messageHandler = handler;
        if (topicMessageManager != null) {
            topicMessageManager.setMessageHandler(handler);
        }
    }

    KeyPair getEncryptionKeyPair() {
        return encryptionKeyPair;
    }

    public ThreadPoolManager getThreadPoolManager() {
        return threadPoolManager;
    }

    /**
     * True while connected to a message server.
     */
    public synchronized boolean isConnected() {
        return jmsManager != null && jmsManager.isConnected();
    }

    public synchronized TopicMessageManager getTopicMessageManager() {
        return topicMessageManager;
    }

    public synchronized TopicMessageResponder getTopicMessageResponder() {
        return topicMessageResponder;
    }

    public synchronized TopicPublishingManager getTopicPublishingManager() {
        return topicPublishingManager;
    }

    public synchronized EventPublishingManager getEventPublishingManager() {
        return Objects.requireNonNull(eventPublishingManager, "Message server not started");
    }

    public synchronized TimingProfilerPublishingManager getTimingProfilerPublishingManager() {
        return Objects.requireNonNull(timingProfilerPublishingManager, "Message server not started");
    }
}
