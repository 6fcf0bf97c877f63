/*
 * Drives the agent's MQTT side. A chain of start-up steps pairs the desktop with the broker: it
 * waits for a spec file, generates a key pair and CSR, fetches and persists certificates, then
 * builds an MQTT 5 client, connects and subscribes to per-desktop topics. Incoming messages go to
 * handlers that join the machine to a directory domain or configure authd, set up single sign-on
 * through shell scripts, pass commands to the agent, or fetch a session certificate over HTTPS.
 * Outgoing messages are blocking QoS 2 publishes on topics built from the desktop identity.
 * Connection listeners set isConnected and start or stop the update manager and async session
 * reporter on the shared timer.
 */
package com.solbevo.vdi.agent.standalone.titan.mqtt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hivemq.client.mqtt.MqttClientTransportConfig;
import com.hivemq.client.mqtt.MqttClientTransportConfigBuilder;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5Connect;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectBuilder;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5WillPublish;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAckReasonCode;
import com.solbevo.vdi.agent.common.AsyncSessionNotifier;
import com.solbevo.vdi.agent.common.message.AgentMqttMessageFactory;
import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.common.message.titan.CancelAgentUpdateRequest;
import com.solbevo.vdi.agent.common.message.titan.DtemplateRequest;
import com.solbevo.vdi.agent.common.message.titan.LoginSSOv2Request;
import com.solbevo.vdi.agent.common.message.titan.PushSsoDataRequest;
import com.solbevo.vdi.agent.common.message.titan.StartAgentUpdateRequest;
import com.solbevo.vdi.agent.standalone.StandaloneAgent;
import com.solbevo.vdi.agent.standalone.titan.AsyncSessionReporter;
import com.solbevo.vdi.agent.standalone.titan.UpdateManager;
import com.solbevo.vdi.agent.standalone.utility.LinuxUtilities;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.logger.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Client, executor, timers and config are shared between the start-up chain and the message
 * handlers, which run on executor threads.
 */
public class MqttHandler {
    private static Logger log = Logger.getLogger(MqttHandler.class);

    /**
     * Holds pairing data, broker address, identity and domain/authd settings. It is read by most
     * steps and rewritten to CONFIG_FILE_PATH whenever join or SSO state changes.
     */
    private MqttConfig mqttConfig;
    private MqttCertManager mqttCertManager;

    private StandaloneAgent agent;
    /**
     * Last SSO data push, kept so handleSSOEnvSetup can use it later. It is cleared once its CA
     * identity is recorded or the push is rejected.
     */
    private PushSsoDataRequest pushSsoDataReq;
    /**
     * Set only by waitForLCMSpecGenerated when a fresh, complete spec was read. While it is false,
     * the key, credential and storage steps return true without doing anything.
     */
    private boolean bootstrapRequired;
    /**
     * Written by the connect and disconnect listeners and checked before every publish.
     */
    public boolean isConnected = false;
    /**
     * A new random value for each connection attempt. It is embedded in the will message and in
     * every status message, so messages from different attempts carry different values.
     */
    private String guid;

    private Mqtt5Connect connect;
    private Mqtt5Client client;
    /**
     * Runs subscription callbacks. Each buildMqtt5Client creates a new one, and it is shut down on
     * connect failure or on disconnect.
     */
    private ThreadPoolExecutor executor;

    /**
     * Values for the status field of desktop status messages; AVAILABLE also adds the public key
     * and agent versions.
     */
    private static final String MQTT_STATUS_AVAILABLE = "AVAILABLE";
    private static final String MQTT_STATUS_UNAVAILABLE = "UNAVAILABLE";
    private static final String MQTT_STATUS_INITIALIZING = "INIT";
    private static final String MQTT_STATUS_TEMPLATE_PARSE_ERROR = "TEMPLATE_PARSE_ERROR";
    private static final String MQTT_STATUS_DOMAIN_ERROR = "DOMAIN_ERR";
    private static final String MQTT_STATUS_ERROR = "ERROR";

    /**
     * configureTopicNames fills each %s, mostly with the desktop identity. The configuration topic
     * uses the template id instead, and the SSO data topic uses the edge id.
     */
    private static final String MQTT_COMMANDS_TOPIC = "desktop/%s/agent/sessions/commands";
    private static final String MQTT_DTEMPLATE_TOPIC = "desktop/%s/agent/receive/dtemplate";
    private static final String MQTT_SESSIONRESPONSE_TOPIC = "desktop/%s/agent/sessions/response";
    private static final String MQTT_DESKTOPSTATUS_TOPIC = "desktop/%s/agent/status";
    private static final String MQTT_SESSIONSTATUS_TOPIC = "desktop/%s/agent/sessions/status";
    private static final String MQTT_SESSIONREPORT_TOPIC = "desktop/%s/agent/sessions/report";
    private static final String MQTT_OTP_REQUEST_TOPIC = "desktop/%s/agent/credentials/request";
    private static final String MQTT_OTP_TOKEN_TOPIC = "desktop/%s/agent/credentials/token";
    private static final String MQTT_DESKTOPNOTIF_TOPIC = "desktop/%s/agent/notification";
    private static final String MQTT_CONFIG_TOPIC = "desktop/%s/configuration";
    private static final String MQTT_EVENTLOGGER_TOPIC = "desktop/%s/agent/eventlogger";
    private static final String MQTT_SSODATA_TOPIC = "desktop/%s/agent/ssodata";

    /**
     * Upper bound on attempts in verifyDomainJoin and doDomainJoin; each attempt runs the join
     * script with a 100 000 ms limit.
     */
    private int domainOpTryCount = 5;

    private String bootstrapSubscribeTopic;
    private String commandsSubscribeTopic;
    private String dTemplateSubscribeTopic;
    private String configSubscribeTopic;
    private String otpTokenSubscribeTopic;
    private String ssoDataSubscribeTopic;

    private String sessionResponsePublishTopic;
    private String desktopStatusPublishTopic;
    private String sessionStatusPublishTopic;
    private String sessionReportPublishTopic;
    private String otpRequestPublishTopic;
    private String desktopNotifPublishTopic;
    private String eventloggerPublishTopic;

    private UpdateManager updateManager = null;

    private AsyncSessionReporter asyncReporter = null;

    /**
     * Replaced with a counter starting at 1 on every connect; getDesktopStatusMessage increments
     * it before reading it.
     */
    private AtomicInteger desktopStatusMessageSeqNo;

    /**
     * Set to true after a verified or successful join, so verifyDomainJoin skips the script from
     * then on. SSO setup refuses to run while it is false.
     */
    private boolean isInDomain = false;

    private final String domainJoinScript = "/usr/lib/solbevo/viewagent/titan/DomainJoin.sh";
    private final String ssoEnvConfigScript = "/usr/lib/solbevo/viewagent/titan/ConfigTrueSSOEnv.sh";

    /**
     * Destination for the decoded SSO root CA; it is overwritten on every extraction.
     */
    private final String CERTIFICATE_PATH = "/etc/solbevo/jms/certificate.pem";
    private static final String CONFIG_FILE_PATH = "/etc/solbevo/mqtt-config.txt";

    /**
     * The spec file is deleted once a complete spec has been read; after that, the pairing file
     * written to CONFIG_FILE_PATH is what later starts rely on.
     */
    private static final String LCM_FILE_NAME = "/opt/solbevo/horizon/lcm-spec.json";
    private static final String AUTHD_BROKER_CONF = "/var/snap/authd-msentraid/current/broker.conf";

    /**
     * Carries the start-up task and is passed to the update manager and async reporter; shutdown
     * cancels it.
     */
    private Timer sharedTimer = new Timer("Mqtt Service Shared Timer");
    /**
     * Separate non-daemon timer for the RestartMonitor polling started by handleVMReady.
     */
    private Timer restartMonitorTimer = new Timer("RestartMonitor Timer", false);

    private MqttStartUpTimerTask mqttStartUpTimerTask;

    private EdgeMqttHandler edgeMqttHandler = null;

    /**
     * Loads the stored key pair into the config so an agent that is already paired can reconnect
     * without bootstrapping. The edge handler shares the same config and cert manager.
     */
    public MqttHandler(StandaloneAgent agent) {
        mqttConfig = new MqttConfig(StandaloneAgent.getConfig());
        this.agent = agent;
        mqttCertManager = new MqttCertManager(StandaloneAgent.getConfig().getJmsKeystorePassword());
        mqttConfig.setKeyPair(mqttCertManager.getKeyPair());

        edgeMqttHandler = new EdgeMqttHandler(mqttConfig, mqttCertManager);
    }

    /**
     * Only creates the start-up timer task; nothing connects on the calling thread.
     */
    public void startup() {
        startStartUpTimer();
    }

    /**
     * Publish UNAVAILABLE desktop status with SHUTDOWN reason.
     * This should be called when the agent is shutting down gracefully.
     */
    public void publishUnavailableStatus() {
        // Publishes only when a client exists and the listener reports a live connection;
        // otherwise it just logs a warning.
        if (client != null && isConnected) {
            try {
                String unavailableMsg = getDesktopStatusMessage(MQTT_STATUS_UNAVAILABLE, null, "SHUTDOWN");
                // Sent at QoS 0 with a blocking send, so the broker does not acknowledge delivery.
                // The half-second sleep below gives the client time to flush before teardown.
                client.toBlocking().publishWith()
                    .topic(desktopStatusPublishTopic)
                    .payload(unavailableMsg.getBytes(StandardCharsets.UTF_8))
                    .qos(MqttQos.AT_MOST_ONCE)
                    .send();
                log.info("Published UNAVAILABLE desktop status with reason SHUTDOWN");
                // Give a moment for the message to be sent
                Thread.sleep(500);
            } catch (InterruptedException e) {
                log.debug("Interrupted while waiting for UNAVAILABLE desktop message to send");
            } catch (Exception e) {
                log.error("Failed to publish UNAVAILABLE desktop status: " + e.getMessage());
            }
        } else {
            log.warn("Cannot publish UNAVAILABLE desktop status, MQTT not connected");
        }
    }

    public void shutdown() {
        // Order matters here. The edge handler is stopped while the MQTT link is still up, then
        // the client disconnects, and only then are the start-up task, RestartMonitor and both
        // timers cancelled.
        log.info("MqttHandler.shutdown() called - cancelling timers");

        // Cancel EdgeMqttHandler timers (before disconnecting MQTT)
        if (edgeMqttHandler != null) {
            edgeMqttHandler.shutdown();
        }

        // Disconnect from MQTT server
        disconnectFromMqttServer();

        stopStartUpTimer();
        // Stop RestartMonitor
        RestartMonitor.getInstance().stop();
        // Cancelling a Timer discards all tasks scheduled on it, including those of the update
        // manager and async reporter.
        if (sharedTimer != null) {
            log.info("Cancelling sharedTimer");
            sharedTimer.cancel();
        }
        if (restartMonitorTimer != null) {
            log.info("Cancelling restartMonitorTimer");
            restartMonitorTimer.cancel();
        }
    }

    private void startStartUpTimer() {
        // Nothing is scheduled when the agent transport is JMS.
        if (!StringUtils.equalsIgnoreCase(agent.getTransport(), "jms")) {
            try {
                mqttStartUpTimerTask = new MqttStartUpTimerTask(sharedTimer, this);
            } catch (Exception e) {
                log.error("Failed to start lunch startup timer for mqttHandler, error: " + e.getMessage());
            }
        }
    }

    private void stopStartUpTimer() {
        if (mqttStartUpTimerTask != null) {
            mqttStartUpTimerTask.cancelTimerTask();
        }
        if (log.isDebugEnabled()) {
            log.debug("Mqtt StartUpTimer stopped");
        }
    }

    /**
     * Runs the pairing and connection steps in order; any step returning false aborts the chain.
     * After the pairing file has been stored, a retry finds it, so bootstrapRequired stays false
     * and the bootstrap steps pass straight through.
     */
    public void startMqttTransport() {
        log.debug("Try to start Mqtt transport.");
        boolean restart = false;
        // Reset on every attempt; only waitForLCMSpecGenerated can set it again.
        bootstrapRequired = false;

        // The order is required. The spec step decides bootstrapRequired, the key pair and CSR
        // must exist before credentials are requested, credentials must exist before they are
        // stored, and stored certificates are needed for the TLS connection.
        Supplier[] functions = {
                this::waitForLCMSpecGenerated,
                this::registerMqttTransport,
                this::createAgentKeyPairAndCsr,
                this::requestCredentials,
                this::storePairingData,
                this::connectToMqttServer,
        };

        for (Supplier<Boolean> function : functions) {
            // Checked before every step because the transport can switch to JMS while the chain
            // runs. In that case the start-up task is stopped and nothing else happens.
            if (StringUtils.equalsIgnoreCase(agent.getTransport(), "jms")) {
                stopStartUpTimer();
                return; // Do nothing in JMS mode
            }
            if (!function.get()) {
                restart = true;
                break;
            }
        }

        // On any failed step a new start-up task is created. The edge handler starts only after
        // every step, including the connect, has returned true.
        if (restart) {
            mqttStartUpTimerTask = null;
            startStartUpTimer();
        } else {
            startEdgeMqttHandler();
        }
    }

    private void startEdgeMqttHandler() {
        edgeMqttHandler.startup();
    }

    /**
     * Topic names and a new guid are prepared before the client is built, because the will message
     * and its topic are fixed into the connect packet at build time.
     */
    private boolean connectToMqttServer() {
        log.info("Connecting to Mqtt Server");
        configureTopicNames();
        guid = UUID.randomUUID().toString();
        try {
            buildMqtt5Client();
        } catch (Exception e) {
            log.info("failed to build mqtt client " + e);
            return false;
        }

        // Connect to the MQTT server
        try {
            // The method's result is isConnected as set by the connected listener, not merely the
            // fact that this call did not throw.
            client.toBlocking().connect(connect);
        } catch (Exception e) {
            log.info("failed to connect to mqtt server " + e);
            // Shuts down the executor built for this attempt; the next attempt builds a new one.
            executor.shutdown();
            return false;
        }
        // Subscribing also calls validateDomainJoin once the dtemplate subscription is granted,
        // which publishes the first desktop status.
        subscribeTopics();

        agent.sendMqttAgentStartUpEvent();

        return isConnected;
    }

    /**
     * Does nothing if no client was ever built. Disconnect errors are only logged, so the executor
     * is still shut down, with up to 10 s allowed for running callbacks to finish.
     */
    private void disconnectFromMqttServer() {
        if (client == null) {
            return;
        }
        try {
            client.toBlocking().disconnect();
        } catch (Exception e) {
            log.debug("Mqtt client disconnect failed: " + e.getMessage());
        }

        executor.shutdown();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.debug("Mqtt executor shutdown interruptted.");
        }
    }

    /**
     * Returns true at once when pairing data is already stored, leaving bootstrapRequired false.
     * Otherwise it polls for the spec file at most 5 times, sleeping the configured interval after
     * each miss; with a 10 s interval that is up to 50 s before giving up.
     */
    private boolean waitForLCMSpecGenerated() {
        log.debug("Waiting for LCM spec.");
        boolean success = false;

        int retries = 0;
        int retryTimeIntervalSecs = mqttConfig.getMQTT_STARTUP_LCM_SPEC_WAIT_INTERVAL_SEC();

        if (mqttConfig.existsLCMConfigurationData(CONFIG_FILE_PATH)) {
            log.info("Mqtt Pairing data exists.");
            return true;
        }

        while (!success && retries < 5) {
            // A spec that can be read but is incomplete ends the wait immediately with false,
            // leaving the retry to a new start-up task.
            if (mqttConfig.readLCMSpec(LCM_FILE_NAME)) {
                if (mqttConfig.isLCMSpecDataComplete()) {
                    log.debug("New LCM spec, will bootstrap.");
                    bootstrapRequired = true;
                    File lcmSpecFile = new File(LCM_FILE_NAME);
                    if (lcmSpecFile.exists()) {
                        if (!lcmSpecFile.delete()) {
                            log.error("Failed to delete " + LCM_FILE_NAME);
                        } else {
                            log.debug(LCM_FILE_NAME + " is deleted after usage");
                        }
                    }
                    success = true;
                }
                break;
            } else {
                log.debug("LCM spec not yet available.");
            }

            try {
                Thread.sleep(retryTimeIntervalSecs * 1000);
                ++retries;
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false.
                log.debug("Interrrupted while waiting for LCM specs.");
                break;
            }
        }

        return success;
    }

    /**
     * Delegates to the agent; a false result aborts the start-up chain.
     */
    public boolean registerMqttTransport() {
        if (agent.setTransportToMqtt()) {
            log.debug("Successfully register MQTT as transport.");
            return true;
        }

        log.debug("Fail to register MQTT as transport.");
        return false;
    }

    /**
     * Runs only during bootstrap. It generates a new key pair and a CSR for the configured
     * identity, and either failure aborts the chain. The config is updated only after both
     * succeed, so it never holds a new key without its CSR.
     */
    private boolean createAgentKeyPairAndCsr() {
        if (!bootstrapRequired) {
            log.debug("Skipping creating agent key pair");
            return true;
        }

        KeyPair keyPair = null;
        String clientCsrString = null;
        String identity = mqttConfig.getIdentity();

        try {
            keyPair = mqttCertManager.generateKeypair();
        } catch (Exception e) {
            log.error("Failed to generate new keypair for Mqtt , error: " + e);
            return false;
        }

        try {
            clientCsrString = mqttCertManager.generateCSRString(identity, keyPair);
        } catch (Exception e) {
            log.error("Failed to generate csr , error: " + e);
            return false;
        }

        mqttConfig.setKeyPair(keyPair);

        mqttConfig.setClientCSRString(clientCsrString);
        log.debug("New key pair and csr has been generated");

        return true;
    }

    /**
     * Runs only during bootstrap. It posts the identity, one-time password, CSR and expected
     * server thumbprint to the OTP URL, then parses the returned credentials into the config.
     */
    private boolean requestCredentials() {
        if (!bootstrapRequired) {
            log.debug("Skipping credentials request to vmhub");
            return true;
        }

        log.debug("Requesting credentials from vmhub for mqtt connection.");
        String res;
        try {
            res = mqttCertManager.makeCredentialsPost(mqttConfig.getOtpUrl(), mqttConfig.getIdentity(),
                    mqttConfig.getOtp(), mqttConfig.getClientCSRString(), mqttConfig.getSSLCertThumbprint());
        } catch (Exception e) {
            log.error("Failed to request credentials from vmhub.");
            return false;
        }
        // Reached only when the post did not throw. The LCM pairing values are cleared before the
        // response is checked, so a bad response still uses them up.
        mqttConfig.cleanLCMPairingConfiguration();

        // An empty response and an unparsable one both return false, which reschedules the chain.
        if (StringUtils.isEmpty(res)) {
            log.debug("Empty credentials response received from vmhub.");
        } else if (mqttConfig.initCredentialsFromJSON(res)) {
            log.info("Successfully received credentials for mqtt server from vmhub");
            return true;
        } else {
            log.debug("Fail to parse response to credentails from vmhub");
        }

        return false;
    }

    /**
     * During bootstrap, writes the pairing file and then adds the CA, client certificate and
     * private key to the cert manager; either failure aborts the chain. Outside bootstrap there is
     * nothing new to store.
     */
    private boolean storePairingData() {
        if (bootstrapRequired) {
            if (!mqttConfig.storePairingDataToFile(CONFIG_FILE_PATH)) {
                log.error("Failed to store pairing data !");
                return false;
            }
            if (!mqttCertManager.addCertificate(mqttConfig.getCaCrt(), mqttConfig.getClientCrt(),
                    mqttConfig.getPrivateKey())) {
                log.error("Failed to store credentials !");
                return false;
            }
            log.info("Stored mqtt credentials, certs, certs received from vmhub");
        } else {
            log.debug("Skipping storing pairing data.");
        }

        return true;
    }

    /**
     * Must run after configureTopicNames and after guid is set, because the will message uses
     * both. It also creates a fresh executor for subscription callbacks.
     */
    public void buildMqtt5Client() throws Exception {
        Mqtt5ConnectBuilder connectBuilder = Mqtt5Connect.builder();

        String lwtMessage = getLWTMessage();
        // The broker sends this will if the connection ends without a normal DISCONNECT, reporting
        // ERROR on the desktop status topic at QoS 1, not retained.
        Mqtt5WillPublish willPublish = Mqtt5WillPublish.builder()
                .topic(desktopStatusPublishTopic)
                .payload(lwtMessage.getBytes(StandardCharsets.UTF_8))
                .qos(MqttQos.AT_LEAST_ONCE)
                .retain(false)
                .build();

        // Clean start asks the broker to discard earlier session state for this client identifier;
        // the 10 s keep-alive bounds how quickly a dead link is noticed.
        connect = connectBuilder
                .cleanStart(true)
                .keepAlive(10) // keep alive in seconds
                .willPublish(willPublish)
                .build();
        // Automatic reconnect uses the library defaults, and the two listeners keep isConnected
        // and the helpers in step with the link. The MQTT client identifier is the desktop
        // identity.
        client = Mqtt5Client.builder()
                .serverHost(mqttConfig.getServerHost())
                .serverPort(mqttConfig.getServerPort())
                .transportConfig(mqttTransportConfig())
                .automaticReconnectWithDefaultConfig()
                .addConnectedListener(this::onConnected)
                .addDisconnectedListener(this::onDisconnected)
                .identifier(mqttConfig.getIdentity())
                .build();
        // Three core threads, five maximum, idle extra threads kept for 60 s, with an unbounded
        // queue. Subscription callbacks run here rather than on the client's own threads.
        executor = new ThreadPoolExecutor(3, 5, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());
    }

    /**
     * Host and port are set here as well as on the client builder. When enabled, TLS uses the cert
     * manager's trust and key managers with standard hostname checks, and WebSocket transport uses
     * the /mqtt path; the two can be combined.
     */
    private MqttClientTransportConfig mqttTransportConfig() throws Exception {
        MqttClientTransportConfigBuilder transportConfigBuilder = MqttClientTransportConfig.builder()
                .serverHost(mqttConfig.getServerHost())
                .serverPort(mqttConfig.getServerPort());

        if(mqttConfig.isSslEnabled()) {
            transportConfigBuilder = transportConfigBuilder.sslConfig()
                    .trustManagerFactory(mqttCertManager.getCombinedTrustManagerFactory()) // comment out this to for default trust manager factory
                    .keyManagerFactory(mqttCertManager.getKeyManagerFactory())
                    .hostnameVerifier(new DefaultHostnameVerifier())
                    .applySslConfig();
        }

        if(mqttConfig.isWsEnabled()) {
            transportConfigBuilder = transportConfigBuilder.webSocketConfig()
                    .serverPath("/mqtt")
                    .applyWebSocketConfig();
        }

        return transportConfigBuilder.build();
    }

    /**
     * Runs on every connect, including automatic reconnects. If the shared timer is missing it
     * returns early and the helpers are not started.
     */
    public void onConnected(MqttClientConnectedContext context) {
        log.info("Mqtt channel is connected");
        isConnected = true;

        if (this.sharedTimer == null) {
            log.warn("The sharedTimer is not initialized");
            return;
        }

        // The update manager and async reporter are created once and restarted on each connect; 60
        // is passed to the update manager's start.
        if (updateManager == null) {
            updateManager = new UpdateManager(this);
        }
        updateManager.start(this.sharedTimer, 60);

        if (asyncReporter == null) {
            AsyncSessionNotifier notifier = new AsyncSessionNotifier(this.agent,
                    StandaloneAgent.getConfig().getAsyncInitialDelay());
            asyncReporter = new AsyncSessionReporter(notifier, this.sharedTimer,
                    StandaloneAgent.getConfig().getAsyncSessionSeconds());
        }
        asyncReporter.start();

        // Status sequence numbering restarts with each connection.
        desktopStatusMessageSeqNo = new AtomicInteger(1);
    }

    /**
     * Stops the update manager and async reporter if they were ever created; the next connect
     * restarts them.
     */
    public void onDisconnected(MqttClientDisconnectedContext context) {
        log.info("Mqtt channel is disconnected");
        isConnected = false;
        Optional.ofNullable(updateManager).ifPresent(m -> m.stop());
        Optional.ofNullable(asyncReporter).ifPresent(r -> r.stop());
    }

    /**
     * Must run before the client is built. Most topics embed the identity; for example, identity
     * abc gives desktop/abc/agent/status for status publishes.
     */
    private void configureTopicNames() {
        String identity = mqttConfig.getIdentity();
        String edgeId = mqttConfig.getEdgeId();

        // The bootstrap topic comes ready-made from the config rather than from a template.
        bootstrapSubscribeTopic = mqttConfig.getAgentBootstrapTopic();
        commandsSubscribeTopic = String.format(MQTT_COMMANDS_TOPIC, identity);
        dTemplateSubscribeTopic = String.format(MQTT_DTEMPLATE_TOPIC, identity);
        configSubscribeTopic = String.format(MQTT_CONFIG_TOPIC, mqttConfig.getTemplateId());
        otpTokenSubscribeTopic = String.format(MQTT_OTP_TOKEN_TOPIC, identity);
        ssoDataSubscribeTopic = String.format(MQTT_SSODATA_TOPIC, edgeId);

        sessionResponsePublishTopic = String.format(MQTT_SESSIONRESPONSE_TOPIC, identity);
        desktopStatusPublishTopic = String.format(MQTT_DESKTOPSTATUS_TOPIC, identity);
        sessionStatusPublishTopic = String.format(MQTT_SESSIONSTATUS_TOPIC, identity);
        sessionReportPublishTopic = String.format(MQTT_SESSIONREPORT_TOPIC, identity);
        otpRequestPublishTopic = String.format(MQTT_OTP_REQUEST_TOPIC, identity);
        desktopNotifPublishTopic = String.format(MQTT_DESKTOPNOTIF_TOPIC, identity);
        eventloggerPublishTopic = String.format(MQTT_EVENTLOGGER_TOPIC, identity);
    }

    /**
     * Subscribes at QoS 2 with the callback run on the executor, then blocks on the SUBACK.
     * Success requires the first reason code to be exactly GRANTED_QOS_2, so a lower granted QoS
     * counts as failure, as does any exception.
     */
    public boolean subscribeToTopic(String topicName, Consumer<Mqtt5Publish> callback) {
        try {
            CompletableFuture<Mqtt5SubAck> subFutre = client.toAsync().subscribeWith()
                    .topicFilter(topicName)
                    .qos(MqttQos.EXACTLY_ONCE)
                    .callback(callback)
                    .executor(executor)
                    .send();

            // Logged before the broker has answered; acceptance is known only after get() below.
            log.info("Subscribed to MQTT topic [{}]", topicName);

            if (subFutre.isDone()) {
                log.info("subscribe done");
            }

            // Only the first reason code is checked, matching the single topic filter in this
            // request.
            if (!subFutre.get().getReasonCodes().get(0).equals(Mqtt5SubAckReasonCode.GRANTED_QOS_2)) {
                return false;
            }

            log.info("The subscription is accepted");
        } catch (Exception e) {
            log.error("Error subscribing to MQTT server topic {}.", topicName, e);
            return false;
        }

        return true;
    }

    /**
     * Only the dtemplate subscription result is acted on: when it is granted, validateDomainJoin
     * publishes the initial status. The SSO data topic also uses handleCommands, so push requests
     * from either topic take the same path.
     */
    public void subscribeTopics() {
        subscribeToTopic(bootstrapSubscribeTopic, this::handleBootstrap);
        subscribeToTopic(commandsSubscribeTopic, this::handleCommands);

        if (subscribeToTopic(dTemplateSubscribeTopic, this::handleDTemplate)) {
            validateDomainJoin();
        }
        subscribeToTopic(configSubscribeTopic, this::handleConfig);
        subscribeToTopic(otpTokenSubscribeTopic, this::handleOtpToken);
        subscribeToTopic(ssoDataSubscribeTopic, this::handleCommands);
    }

    /**
     * Blocking QoS 2 publish; an error in the result is logged, not thrown. When disconnected, the
     * message is dropped with an error log rather than queued.
     */
    public void blockingPublishMessage(final String topic, final String msg) {
        if (client != null && isConnected) {
            client.toBlocking().publishWith().topic(topic)
                    .payload(msg.getBytes(StandardCharsets.UTF_8))
                    .qos(MqttQos.EXACTLY_ONCE)
                    .send()
                    .getError()
                    .ifPresentOrElse(
                            e -> log.error("Exception: {}", e),
                            () -> log.info("PUBLISHED to {} msg: {}", topic, msg)
                    );
        } else {
            log.error("Failed to publish message, Mqtt connection doesn't exist");
        }
    }

    /**
     * These wrappers only pick the destination topic for blockingPublishMessage.
     */
    public void publishDesktopStatus(final String msg) {
        blockingPublishMessage(desktopStatusPublishTopic, msg);
    }

    public void publishSessionStatus(final String msg) {
        blockingPublishMessage(sessionStatusPublishTopic, msg);
    }

    public void publishSessionResponse(final String msg) {
        blockingPublishMessage(sessionResponsePublishTopic, msg);
    }

    public void publishDesktopNotify(final String msg) {
        blockingPublishMessage(desktopNotifPublishTopic, msg);
    }

    public void publishEvent(final String msg) {
        blockingPublishMessage(eventloggerPublishTopic, msg);
    }

    public void publishSessionReport(String msg) {
        blockingPublishMessage(sessionReportPublishTopic, msg);
    }

    public void publishOtpRequest(String msg) {
        blockingPublishMessage(otpRequestPublishTopic, msg);
    }

    /**
     * Handle VM ready state and manage RestartMonitor accordingly.
     * If VM is not ready, starts RestartMonitor to periodically retry setup.
     * When VM becomes ready, RestartMonitor will be stopped/cancelled.
     *
     * @param vmReady      Whether the VM is ready for use
     * @param pollInterval Interval for RestartMonitor to retry
     * @return true if VM is ready, false otherwise
     */
    public boolean handleVMReady(boolean vmReady, int pollInterval) {
        // When the VM is not ready, the singleton RestartMonitor is started on its own timer. Its
        // task publishes an INIT status on each run and returns that message, and the caller must
        // stop processing.
        if (!vmReady) {
            log.debug("VM not ready, starting RestartMonitor with poll interval: " + pollInterval);
            RestartMonitor.getInstance().setPollInterval(pollInterval);
            RestartMonitor.getInstance().start(restartMonitorTimer, () -> {
                String statusMessage = getDesktopStatusMessage(MQTT_STATUS_INITIALIZING, null, null);
                publishDesktopStatus(statusMessage);
                return statusMessage;
            });

            RestartMonitor.getInstance().logCurrentState();

            return false;
        }

        log.debug("VM ready, stopping RestartMonitor");
        // Runs for every ready template, whether or not a monitor was running.
        RestartMonitor.getInstance().stop();
        return true;
    }

    /**
     * Joins only when domain join is not skipped, the machine is not already verified in a domain,
     * and authd does not already match the stored ids; otherwise it just reports AVAILABLE.
     */
    public void handleDTemplate(Mqtt5Publish mqtt5Publish) {
        String topic = mqtt5Publish.getTopic().toString();
        // Decoded with the platform default charset.
        String payload = new String(mqtt5Publish.getPayloadAsBytes());

        log.info("Received message on topic: {}", topic);

        if (!mqttConfig.isSkipDomainJoin() && !verifyDomainJoin()
                // If entra id is not available, try domain(AD/LDAP) join
                && !isAuthdSetupDone(mqttConfig.getAuthdClientId(),
                        mqttConfig.getAuthdIssuerId())) {

            DtemplateRequest req = null;
            try {
                // Only the sanitized form is logged because the payload carries passwords.
                log.debug("Raw MQTT payload received: " + sanitizeDTemplatePayload(payload));
                req = AgentMqttMessageFactory.decodeDtemplateRequest(payload);
                log.debug("Parsed DTemplate request: " + req);
            } catch (Exception e) {
                // A template that cannot be decoded is reported as TEMPLATE_PARSE_ERROR and
                // nothing else is attempted.
                publishDesktopStatus(getDesktopStatusMessage(MQTT_STATUS_TEMPLATE_PARSE_ERROR, null, null));
                log.error("Failed to decode DTemplate from Mqtt, error: " + e.getMessage());
                return;
            }

            // Handle VM readiness state and RestartMonitor lifecycle
            if (!handleVMReady(req.vmReady, req.pollInterval)) {
                // VM is not ready, RestartMonitor has been started
                return;
            }

            // Perform Entra ID / Domain join operation
            boolean success = req.azureActiveDirectoryJoined
                ? setupAuthdEnv(req.azureApplicationId, req.azureDirectoryId) : handleDomainJoin(req);

            // On success the status becomes AVAILABLE, the ids or domain details are saved to the
            // config, and the pairing file is rewritten, so a restart can verify instead of
            // joining again.
            if (success) {
                publishDesktopStatus(getDesktopStatusMessage(MQTT_STATUS_AVAILABLE, null, null));

                if (req.azureActiveDirectoryJoined) {
                    mqttConfig.setAuthdClientId(req.azureApplicationId);
                    mqttConfig.setAuthdIssuerId(req.azureDirectoryId);
                    log.debug("Succeed to setup Entra id environment");
                } else {
                    mqttConfig.setDomain(req.domain);
                    mqttConfig.setDefaultOU(req.defaultOU);
                    mqttConfig.setDomainUser(req.userName);

                    log.debug("Successfully joined domain " + req.domain);

                    // SSO setup relies on isInDomain, which handleDomainJoin has just set.
                    handleSSOEnvSetup();
                }
                mqttConfig.storePairingDataToFile(CONFIG_FILE_PATH);
            } else {
                // Failure text redacts the authd ids and names the auxiliary account; the same
                // text becomes the errMsg of the DOMAIN_ERR status.
                String message = (req.azureActiveDirectoryJoined
                    ? "Failed to setup authd with clientId "
                        + Redact.renderID(req.azureApplicationId)
                        + " issuerId " + Redact.renderID(req.azureDirectoryId)
                    : "Failed to join domain " + req.domain + " with "
                        + req.auxiliaryUsername);
                log.error(message);
                publishDesktopStatus(getDesktopStatusMessage(MQTT_STATUS_DOMAIN_ERROR, message, null));
            }
        } else {
            publishDesktopStatus(getDesktopStatusMessage(MQTT_STATUS_AVAILABLE, null, null));
        }
    }

    /**
     * Sanitize DTemplate payload for logging by redacting passwords.
     *
     * @param payload The raw JSON payload string
     * @return Sanitized payload with passwords redacted
     */
    private String sanitizeDTemplatePayload(String payload) {
        // Parses the payload as JSON and replaces the password and auxiliaryPassword values with
        // their Redact.renderID form. A payload that is not an object, or cannot be parsed, yields
        // a fixed placeholder, so the raw text is never returned.
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(payload);
            if (!node.isObject()) {
                return "[Unable to parse payload]";
            }

            ObjectNode objNode = (ObjectNode) node;
            if (objNode.has("password")) {
                objNode.put("password", Redact.renderID(objNode.get("password").asText()));
            }
            if (objNode.has("auxiliaryPassword")) {
                objNode.put("auxiliaryPassword", Redact.renderID(objNode.get("auxiliaryPassword").asText()));
            }
            return objNode.toString();
        } catch (Exception e) {
            log.debug("Failed to sanitize payload: " + e.getMessage());
            return "[Unable to parse payload]";
        }
    }

    /**
     * Only logs the message; nothing acts on it.
     */
    private void handleBootstrap(Mqtt5Publish mqtt5Publish) {
        String topic = mqtt5Publish.getTopic().toString();
        String payload = new String(mqtt5Publish.getPayloadAsBytes());

        log.info("Received message on topic: {}", topic);
        log.debug("receive bootstrap: " + payload + "from topic: " + topic);
    }

    /**
     * Only logs the topic; the token payload is not read.
     */
    private void handleOtpToken(Mqtt5Publish mqtt5Publish) {
        String topic = mqtt5Publish.getTopic().toString();

        log.info("Received message on topic: {}", topic);
        log.debug("receive OtpToken from topic: " + topic);
    }

    /**
     * Decodes the message as a generic agent request and hands it to the agent; decode or
     * processing errors are logged and the message is dropped.
     */
    private void handleConfig(Mqtt5Publish mqtt5Publish) {
        String topic = mqtt5Publish.getTopic().toString();
        String payload = new String(mqtt5Publish.getPayloadAsBytes());

        log.info("Received message on topic: {}", topic);

        try {
            BrokerAgentRequest req = AgentMqttMessageFactory.decodeRequest(payload);
            agent.processRequest(req);
        } catch (Exception e) {
            log.error("Fail to decode or processing Config from Mqtt: " + e.getMessage());
        }
    }

    /**
     * Dispatches by decoded request type. Update start and cancel go to the update manager, SSO
     * data goes to SSO setup, login requests fetch a certificate and then get a response, and
     * anything else goes to the agent.
     */
    private void handleCommands(Mqtt5Publish mqtt5Publish) {
        String topic = mqtt5Publish.getTopic().toString();
        String payload = new String(mqtt5Publish.getPayloadAsBytes());

        log.info("Received message on topic: {}", topic);

        try {
            BrokerAgentRequest request = AgentMqttMessageFactory.decodeRequest(payload);
            if (request instanceof StartAgentUpdateRequest) {
                handleStartAgentUpdate((StartAgentUpdateRequest) request);
            } else if (request instanceof CancelAgentUpdateRequest) {
                handleCancelAgentUpdate((CancelAgentUpdateRequest) request);
            } else if (request instanceof PushSsoDataRequest) {
                handleSsoData((PushSsoDataRequest) request);
            } else if (request instanceof LoginSSOv2Request) {
                // The response is published only if the certificate fetch returns normally; an
                // exception from it skips the response and lands in the catch below.
                handleLoginSSOv2Request((LoginSSOv2Request) request);
                publishSessionResponse(
                        AgentMqttMessageFactory.LoginSSOv2Response(((LoginSSOv2Request) request).id));
            } else {
                agent.processRequest(request);
            }
        } catch (Exception e) {
            log.error("HandleCommands exception: " + e.getMessage());
        }
    }

    /**
     * Ignored when no update manager exists yet, which is the case before the first connect.
     */
    private void handleStartAgentUpdate(StartAgentUpdateRequest request) {
        log.info("Receive request " + request);

        Optional.ofNullable(updateManager).ifPresent(manager -> manager.startAgentUpdate(request));
    }

    private void handleCancelAgentUpdate(CancelAgentUpdateRequest request) {
        log.info("Receive request " + request);

        Optional.ofNullable(updateManager).ifPresent(manager -> manager.cancelAgentUpdate(request));
    }

    /**
     * Wraps the HTTP response body as a StoreSessionCertificate request so the agent stores it
     * through its normal request path.
     */
    private void handleCertificate(String payload) {
        try {
            BrokerAgentRequest req = AgentMqttMessageFactory.decodeRequest("StoreSessionCertificate", payload);
            agent.processRequest(req);
        } catch (Exception e) {
            log.error("Fail to decode or store certificate :" + e.getMessage());
        }
    }

    /**
     * Posts the binding token and certificate request id as JSON to the request's URL over TLS,
     * trusting certificates from the agent keystore, and passes the response body to
     * handleCertificate.
     */
    private void handleLoginSSOv2Request(LoginSSOv2Request request) throws Exception {

        String esurl = request.esUrl;

        // The request timeout is narrowed to int and used for both connect and socket timeouts,
        // which the HTTP client reads as milliseconds.
        int timeout = (int) request.timeout;
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout(timeout)
                .build();

        KeyStore ks = mqttCertManager.getKeyStore();

        SSLContext sslContext = null;
        try {
            // Trust material comes from the cert manager keystore with no custom trust strategy,
            // so the server chain must verify against it; hostname checks are added below.
            sslContext = new SSLContextBuilder()
                    .loadTrustMaterial(ks, null).build();
        } catch (Exception e) {
            log.error("Failed to create SSLContext with keystore" + e.getMessage());
            // Returning here is a normal return, so handleCommands still publishes a login
            // response.
            return;
        }

        SSLConnectionSocketFactory sslCSF = new SSLConnectionSocketFactory(sslContext,
                new DefaultHostnameVerifier());
        CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(sslCSF)
                .setDefaultRequestConfig(requestConfig).build();

        HttpPost authEngine = new HttpPost(esurl);

        // The body is built from an empty object node holding bindingToken and requestId.
        JsonNode vmIdNode = new ObjectMapper().readTree("{}");
        ObjectNode vmIdobjectNode = (ObjectNode) vmIdNode;
        vmIdobjectNode.put("bindingToken", request.bindingToken);
        vmIdobjectNode.put("requestId", request.certificateSSOId);

        HttpEntity stringEntity = new StringEntity(vmIdobjectNode.toPrettyString(), ContentType.APPLICATION_JSON);
        authEngine.setEntity(stringEntity);

        log.debug("SSLContext created. Provider: " + sslContext.getProvider().getName() + " Protocol: "
                + sslContext.getProtocol());

        CloseableHttpResponse response;
        try {
            // If execute throws, the client is closed here and the exception propagates, which
            // skips the login response.
            response = httpClient.execute(authEngine);
        } catch (Exception e) {
            httpClient.close();
            throw e;
        }

        try {
            log.info("Handling LoginSSOv2Request cmd and requesting sso user cert from auth engine " + esurl);

            HttpEntity entity = response.getEntity();

            String res = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);

            handleCertificate(res);

            // Consuming the entity releases the connection before the response and client are
            // closed in finally.
            EntityUtils.consume(entity);

        } catch (Exception e) {
            // Read or store failures are logged and swallowed; the finally block still closes the
            // response and the client.
            log.error("Request to " + esurl + "failed: " +
                    e.getMessage());
            return;
        } finally {
            response.close();
            httpClient.close();
        }
    }

    /**
     * Chooses the first desktop status after subscribing: AVAILABLE when join is skipped, when the
     * domain is verified (SSO setup also runs then), or when authd matches the stored ids.
     * Otherwise INIT, leaving the join to the dtemplate handler.
     */
    private void validateDomainJoin() {
        log.info("do validateDomainJoin");
        String status = MQTT_STATUS_INITIALIZING;

        if (mqttConfig.isSkipDomainJoin()) {
            status = MQTT_STATUS_AVAILABLE;
        } else if (verifyDomainJoin()) {
            status = MQTT_STATUS_AVAILABLE;
            // Domain env is ready: Setup SSO environment when agent is re-started.
            handleSSOEnvSetup();
        } else if (isAuthdSetupDone(mqttConfig.getAuthdClientId(),
                mqttConfig.getAuthdIssuerId())) {
            // If entra id is setup, consider as available
            status = MQTT_STATUS_AVAILABLE;
        }

        log.info("Publish Desktop Status " + status);
        publishDesktopStatus(getDesktopStatusMessage(status, null, null));
    }

    /**
     * Needs both ids, then looks in the broker config for exact whole lines: the issuer line built
     * from issuerId and the client_id line. A missing file, a missing line or a read error all
     * give false.
     */
    private boolean isAuthdSetupDone(String clientId, String issuerId) {
        if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(issuerId)) {
            log.debug("Authd clientId (" + clientId + ") or issuerId (" + issuerId
                    + ") is empty");
            return false;
        }

        if (Utils.isFileExist(getAuthdBrokerConf())) {
            String issuerLine = "issuer = https://login.microsoftonline.com/" + issuerId + "/v2.0";
            String clientIdLine = "client_id = " + clientId;

            List<String> allLines;
            try {
                allLines = Files.readAllLines(Paths.get(getAuthdBrokerConf()));
                if (allLines.contains(issuerLine) && allLines.contains(clientIdLine)) {
                    return true;
                }
            } catch (IOException e) {
                log.error("Read file exception " + Utils.printExceptionStack(e));
            }
        }

        log.debug("Authd is not setup with clientId (" + clientId + ") and issuerId (" + issuerId + ")");

        return false;
    }

    /**
     * Needs both ids and an existing broker config. The broker definition is copied into place
     * before the config is rewritten and the services restarted.
     */
    private boolean setupAuthdEnv(String clientId, String issuerId) {
        if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(issuerId)) {
            log.warn("The clientId (" + clientId
                    + ") or issuerId (" + issuerId + ") is empty");
            return false;
        }

        if (!Utils.isFileExist(getAuthdBrokerConf())) {
            log.warn("Missing authd configuration " + getAuthdBrokerConf());
            return false;
        }
        
        if(!copyEntraIdConf()) {
            log.error("Failed to copy Entra id config file");
            return false;
        }

        return updateAuthdConf(clientId, issuerId);
    }

    /**
     * Skips the copy when the destination file already exists, so repeated setups never overwrite
     * it; creating the brokers directory and finding the source file are both required.
     */
    private boolean copyEntraIdConf() {
        String dstPath = "/etc/authd/brokers.d/";
        String srcConf = "/snap/authd-msentraid/current/conf/authd/msentraid.conf";
        if (Utils.isFileExist(dstPath + "msentraid.conf")) {
            return true;
        }

        if (!Utils.createDirectory(Paths.get(dstPath)) || !Utils.isFileExist(srcConf)) {
            return false;
        }

        try {
            Files.copy(Paths.get(srcConf), Paths.get(dstPath + "msentraid.conf"));
            return true;
        } catch (IOException e) {
            log.error("Copy Entra id config file exception " + Utils.printExceptionStack(e));
        }
        return false;
    }

    /**
     * Backs up the broker config to a .bak file, rewrites every issuer and client_id line in
     * place, and confirms the result with isAuthdSetupDone before restarting services. Lines are
     * only replaced, never added, so a config without those keys fails the check.
     */
    private boolean updateAuthdConf(String clientId, String issuerId) {
        String issurerLine = "issuer = https://login.microsoftonline.com/" + issuerId + "/v2.0";
        String clientIdLine = "client_id = " + clientId;

        Path path = Paths.get(getAuthdBrokerConf());
        try {
            Files.copy(path, Paths.get(getAuthdBrokerConf() + ".bak"),
                    StandardCopyOption.REPLACE_EXISTING);
            List<String> lines = Files.readAllLines(path);
            lines.replaceAll(e1 -> e1.startsWith("issuer = https://login.microsoftonline.com/") ? issurerLine : e1);
            lines.replaceAll(e1 -> e1.startsWith("client_id =") ? clientIdLine : e1);
            Files.write(path, lines);

            if (!isAuthdSetupDone(clientId, issuerId)) {
                return false;
            }

            // Reloads systemd and restarts authd and its broker snap in one shell; the && chain
            // stops at the first command that fails. The 60 s limit is passed as 60000 ms.
            List<String> params = new ArrayList<>();
            params.add("sh");
            params.add("-c");
            params.add("systemctl daemon-reload && systemctl restart authd && "
                    + "snap restart authd-msentraid");
            int waitSeconds = 60;
            if (!LinuxUtilities.runScriptWithRC(params, "restartService", null,
                    waitSeconds * 1000)) {
                log.error("Failed to restart authd services");
                return false;
            }

        } catch (Exception e) {
            log.error("Failed to setup authd environment, error: " + Utils.printExceptionStack(e));
            return false;
        }

        return true;
    }

    /**
     * Runs the join script in verify mode for the stored domain, with the VM id as host and the
     * stored user if there is one, up to domainOpTryCount times. An empty stored domain returns
     * false without running anything, and an exception stops the retries.
     */
    private boolean verifyDomainJoin() {
        // Already verified or joined
        if (isInDomain) {
            return isInDomain;
        }
        int tryCount = 1;
        if (!mqttConfig.getDomain().isEmpty()) {
            while (tryCount <= domainOpTryCount) {
                log.info("Verify domain join status, try count: " + tryCount);

                try {
                    List<String> params = new ArrayList<>();
                    params.add(domainJoinScript);
                    params.add("-d");
                    params.add(mqttConfig.getDomain());
                    params.add("-v");
                    params.add("-h");
                    params.add(mqttConfig.getVmId());
                    if (StringUtils.isNotEmpty(mqttConfig.getDomainUser())) {
                        params.add("-u");
                        params.add(mqttConfig.getDomainUser());
                    }

                    // Each attempt may take up to 100 000 ms, so five failing attempts can take
                    // more than eight minutes.
                    isInDomain = LinuxUtilities.runScriptWithRC(params, "verifydomainjoin", null, 100000);
                    log.info("is in domain or not :" + isInDomain);
                    if (isInDomain) {
                        log.info("Successfully verified that it has joined domain " + mqttConfig.getDomain());
                        return true;
                    } else {
                        log.warn("Failed to verify domain join status for domain: " + mqttConfig.getDomain()
                                + ", try count: " + tryCount);
                        ++tryCount;
                    }
                } catch (Exception e) {
                    log.error("Failed to verify domain join status, domain " + mqttConfig.getDomain() +
                            " error: " + Utils.printExceptionStack(e));
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Tries the primary account first, and the auxiliary one only when both auxiliary fields are
     * set; success with either marks the machine as in the domain.
     */
    private boolean handleDomainJoin(DtemplateRequest req) {
        boolean success = false;
        success = doDomainJoin(mqttConfig.getVmId(), req.domain, req.userName, req.password);
        if (!success && !StringUtils.isEmpty(req.auxiliaryUsername) && !StringUtils.isEmpty(req.auxiliaryPassword)) {
            success = doDomainJoin(mqttConfig.getVmId(), req.domain, req.auxiliaryUsername, req.auxiliaryPassword);
        }
        if (success) {
            isInDomain = true;
        }
        return success;
    }

    /**
     * Unlike verification, an exception here counts as an attempt and the loop continues, so up to
     * five script runs are made per account.
     */
    private boolean doDomainJoin(String host, String domain, String username, String password) {
        int tryCount = 1;
        boolean domainJoined = false;

        while (tryCount <= domainOpTryCount) {
            log.info("Domain join attempt, try count: " + tryCount);

            try {
                List<String> params = new ArrayList<>();
                params.add(domainJoinScript);
                params.add("-d");
                params.add(domain);
                params.add("-h");
                params.add(host);
                params.add("-u");
                params.add(username);

                // Password is passed via stdin
                List<String> stdinParams = new ArrayList<>();
                stdinParams.add(password);

                domainJoined = LinuxUtilities.runScriptWithRC(params, "DomainJoin", stdinParams, 100000);
                if (domainJoined) {
                    log.info("Successfully joined domain: " + domain);
                    break;
                } else {
                    log.warn("Failed to join domain: " + domain + ", try count: " + tryCount);
                    ++tryCount;
                }
            } catch (Exception e) {
                log.error("Domain join failed for domain " + domain + " with error: " + Utils.printExceptionStack(e));
                ++tryCount;
            }
        }
        return domainJoined;
    }

    /**
     * Keeps the request for handleSSOEnvSetup, then acts on UPDATE or REMOVE, ignoring case; any
     * other event type is only stored.
     */
    private void handleSsoData(PushSsoDataRequest req) {
        pushSsoDataReq = req;

        if (req.eventType.compareToIgnoreCase("UPDATE") == 0) {
            // verification is done in handleSSOEnvSetup()
            handleSSOEnvSetup();
        } else if (req.eventType.compareToIgnoreCase("REMOVE") == 0) {
            removeSSORootCA();
        }
    }

    /**
     * Decodes the matched root CA from Base64 with the platform default charset and overwrites the
     * certificate file; an empty value or a write error returns false.
     */
    private boolean extractRootCA() {
        String rootCaCrtRaw = pushSsoDataReq.getMatchedRootCA();
        if (StringUtils.isEmpty(rootCaCrtRaw)) {
            log.warn("Root CA certificate data is empty.");
            return false;
        }

        byte[] decodedBytes = Base64.decodeFromString(rootCaCrtRaw);
        String rootCaCrt = new String(decodedBytes);

        // Store RootCA cert to a file
        try {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(getCERTIFICATE_PATH()))) {
                writer.write(rootCaCrt);
            }
            log.info("Store the rootCaCrt to file " + getCERTIFICATE_PATH());
        } catch (Exception e) {
            log.error("Failed to store rootCaCrt to file: " + Utils.printExceptionStack(e));
            return false;
        }

        return true;
    }

    /**
     * Needs a stored domain and a confirmed join. With a pending push: a sub-CA CSR for the domain
     * discards the push and falls through to manual setup, and no matching data discards it and
     * stops. A matched CA identity equal to the stored one stops, a different one renews, and no
     * stored identity installs.
     */
    private void handleSSOEnvSetup() {
        if (pushSsoDataReq == null) {
            log.debug("PushSsoDataRequest is empty.");
        }

        if (StringUtils.isEmpty(mqttConfig.getDomain())) {
            log.warn("Domain info is not available. Skip setting up SSO env.");
            return;
        }

        if (!isInDomain) {
            log.warn("Distro is not in domain. Can not set up SSO env.");
            return;
        }

        String caIdentity = mqttConfig.getCAIdentity();
        String matchedCaIdentity = null;
        if (pushSsoDataReq != null) {
            log.debug("PushSsoDataRequest is present");

            // Check for subCaCsr
            if (pushSsoDataReq.hasSubCaCsrForDomain(mqttConfig.getDomain())) {
                log.warn("PushSsoDataRequest contains subCaCsr for domain " + mqttConfig.getDomain() + ", ignoring this pushSsoData");
                pushSsoDataReq = null;
            } else {
                // Regular PushSsoData Flow - no flags
                if (!pushSsoDataReq.getMatchSsoData(mqttConfig.getDomain())) {
                    log.warn("Can not find matched SSO data. Skip setting up SSO env.");
                    pushSsoDataReq = null;
                    return;
                }
                matchedCaIdentity = pushSsoDataReq.getMatchedCAIdentity();

                // renewRequired is set only when an identity is already stored; a first-time
                // install continues to the full configuration run below.
                boolean renewRequired = false;
                if (StringUtils.isNotEmpty(caIdentity)) {
                    if (caIdentity.equalsIgnoreCase(matchedCaIdentity)) {
                        log.warn("Current SSO RootCA is already the latest version.");
                        return;
                    }
                    renewRequired = true;
                }

                if (!extractRootCA()) {
                    log.warn("Failed to extract and store RootCA. Skip setting up SSO env.");
                    return;
                }

                // Renewal runs the script in renew mode, then records and persists the new
                // identity, without running the full configuration.
                if (renewRequired) {
                    log.warn("Up to date certificate received, will renew SSO RootCA.");
                    renewSSORootCA(mqttConfig.getDomain());
                    mqttConfig.setCAIdentity(matchedCaIdentity);
                    mqttConfig.storePairingDataToFile(CONFIG_FILE_PATH);
                    pushSsoDataReq = null;
                    return;
                }
            }
        }

        // Determine if we have certificate from HCS (pushSsoDataReq contains valid cert info)
        boolean hasCertFromHCS = (pushSsoDataReq != null);

        // The -c flag is passed only when a push survived the checks above, which means its root
        // CA was just written; otherwise the script runs for manual setup.
        boolean isSSOReady = doSSOEnvConfig(mqttConfig.getDomain(), hasCertFromHCS);

        if (isSSOReady) {
            log.debug("SSO env set-up complete Successfully.");
            // The CA identity is recorded only after the script succeeds, so a failed install
            // leaves no identity stored and the next push is treated as a fresh install.
            if (pushSsoDataReq != null) {
                mqttConfig.setCAIdentity(matchedCaIdentity);
                mqttConfig.storePairingDataToFile(CONFIG_FILE_PATH);
                pushSsoDataReq = null;
            }
        } else {
            log.debug("Fail to setup SSO env.");
        }

        return;
    }

    /**
     * Runs the SSO script for the domain with a 100 000 ms limit and returns whether it succeeded;
     * an exception gives false.
     */
    private boolean doSSOEnvConfig(String domain, boolean hasCertFromHCS) {
        boolean ssoEnvConfiged = false;

        try {
            List<String> params = new ArrayList<>();
            params.add(ssoEnvConfigScript);
            params.add("-d");
            params.add(domain);
            if (hasCertFromHCS) {
                params.add("-c");
                log.debug("Calling ConfigTrueSSOEnv.sh with -c flag (certificate from HCS)");
            } else {
                log.debug("Calling ConfigTrueSSOEnv.sh without -c flag (manual certificate setup)");
            }

            ssoEnvConfiged = LinuxUtilities.runScriptWithRC(params, "ConfigTrueSSOEnv", null, 100000);
        } catch (Exception e) {
            log.error("SSO env config failed with error: " + Utils.printExceptionStack(e));
        }

        return ssoEnvConfiged;
    }

    /**
     * The script's return value is not used here; the caller records the new identity afterwards.
     */
    private void renewSSORootCA(String domain) {
        try {
            List<String> params = new ArrayList<>();
            params.add(ssoEnvConfigScript);
            params.add("-d");
            params.add(domain);
            params.add("-r");
            params.add("-c");  // Certificate must be from HCS during renewal
            log.debug("Calling ConfigTrueSSOEnv.sh with -r and -c flags (renew certificate from HCS)");

            LinuxUtilities.runScriptWithRC(params, "ConfigTrueSSOEnv", null, 100000);
        } catch (Exception e) {
            log.error("Update SSO RootCA failed with error: " + Utils.printExceptionStack(e));
        }
    }

    private void removeSSORootCA() {
        // Only clears the stored CA identity
        mqttConfig.setCAIdentity(null);
        // Persisting the cleared identity means the next UPDATE push is treated as a first
        // install, not a renewal.
        mqttConfig.storePairingDataToFile(CONFIG_FILE_PATH);
    }

    /**
     * Builds the JSON status body: status, optional errMsg and reason, and for AVAILABLE the
     * public key (Jackson writes bytes as Base64) plus two version entries with the same value.
     * The counter is incremented before use, so the first message after a connect carries seqno 2.
     */
    private String getDesktopStatusMessage(String status, String errMsg, String reason) {
        desktopStatusMessageSeqNo.getAndIncrement();

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode statusNode = mapper.createObjectNode();
        statusNode.put("status", status);
        if (!StringUtils.isEmpty(errMsg)) {
            statusNode.put("errMsg", errMsg);
        }
        if (!StringUtils.isEmpty(reason)) {
            statusNode.put("reason", reason);
        }
        if (status.equalsIgnoreCase(MQTT_STATUS_AVAILABLE)) {
            statusNode.put("publicKey", mqttConfig.getPublicKey().getEncoded());
            ObjectNode agentVersionsNode = statusNode.putObject("agentVersions");
            agentVersionsNode.put("View-Agent", mqttConfig.getAgentVersion());
            agentVersionsNode.put("HAI-Agent", mqttConfig.getAgentVersion());
        }

        // seqno is sent as a string holding the counter's current value.
        statusNode.put("seqno", String.valueOf(desktopStatusMessageSeqNo));
        statusNode.put("guid", guid);

        log.info("getDesktopStatusMessage: " + statusNode.toString());
        return statusNode.toString();
    }

    /**
     * Will-message body: only ERROR and the guid of this connection attempt, read when the client
     * is built.
     */
    private String getLWTMessage() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode lwtNode = mapper.createObjectNode();
        lwtNode.put("status", MQTT_STATUS_ERROR);
        lwtNode.put("guid", guid);

        return lwtNode.toString();
    }

    public String getCERTIFICATE_PATH() {
        return CERTIFICATE_PATH;
    }

    public String getAuthdBrokerConf() {
        return AUTHD_BROKER_CONF;
    }

}
