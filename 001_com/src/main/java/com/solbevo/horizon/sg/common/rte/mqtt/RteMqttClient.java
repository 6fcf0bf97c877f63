/*
 * Wraps a HiveMQ MQTT 5 async client as a Spring component that connects lazily, publishes with
 * QoS 1, manages topic subscriptions and reports counters to Micrometer and the log. Each public
 * publish or subscribe call first runs ensureConnection, which either waits on connectionFlag or
 * opens a session whose will message targets a per-edge events topic. The connected and
 * disconnected listeners set and reset connectionFlag, and onConnect also announces CONNECT on
 * that events topic. Publish results pass through one handler that turns broker reason codes into
 * a completed or failed future and updates the counters. close sends DISCONNECT, disconnects, then
 * drains the callback executor.
 */
package com.solbevo.horizon.sg.common.rte.mqtt;

import com.hivemq.client.mqtt.MqttClientState;
import com.hivemq.client.mqtt.MqttClientTransportConfig;
import com.hivemq.client.mqtt.MqttClientTransportConfigBuilder;
import com.hivemq.client.mqtt.MqttProxyProtocol;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttUtf8String;
import com.hivemq.client.mqtt.exceptions.ConnectionClosedException;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5MessageException;
import com.hivemq.client.mqtt.mqtt5.message.Mqtt5ReasonCode;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5Connect;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAckReasonCode;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PublishResult;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5WillPublish;
import com.hivemq.client.mqtt.mqtt5.message.publish.puback.Mqtt5PubAck;
import com.hivemq.client.mqtt.mqtt5.message.publish.puback.Mqtt5PubAckReasonCode;
import com.hivemq.client.mqtt.mqtt5.message.publish.pubrec.Mqtt5PubRec;
import com.hivemq.client.mqtt.mqtt5.message.publish.pubrec.Mqtt5PubRecReasonCode;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAckReasonCode;
import com.hivemq.client.mqtt.mqtt5.message.unsubscribe.unsuback.Mqtt5UnsubAck;
import com.hivemq.client.mqtt.mqtt5.message.unsubscribe.unsuback.Mqtt5UnsubAckReasonCode;
import com.vmware.vwsa.utils.LogHelper;
import com.vmware.vwsa.utils.SimpleExecutor;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@Slf4j
public class RteMqttClient implements AutoCloseable {
    /**
     * Lombok fluent accessor, so callers read the settings through config() rather than
     * getConfig().
     */
    @Getter
    @Accessors(fluent = true)
    private final RteMqttConfig config;
    private final MeterRegistry meterRegistry;
    /**
     * Built once in the constructor with automatic reconnect, so later reconnects happen inside
     * the library and only show up here through the listeners.
     */
    private final Mqtt5AsyncClient client;
    /**
     * Runs subscription callbacks, keeping user code off the client's own threads.
     */
    private final ThreadPoolExecutor executor;
    private final String clientId;

    /**
     * Holds only topics the broker granted. It is written from the async subscribe completion and
     * read by callers, which is why it is a thread-safe set.
     */
    private final Set<String> subscribedTopics =
            Collections.synchronizedSet(new CopyOnWriteArraySet<>());

    /**
     * Set by onConnect and reset by onDisconnect. waitForConnected blocks on it while the client
     * is reconnecting.
     */
    private final com.solbevo.horizon.sg.common.rte.util.Event connectionFlag = new com.solbevo.horizon.sg.common.rte.util.Event();

    /**
     * Cached events topic used both as the will topic and for CONNECT and DISCONNECT
     * announcements. It stays null until identifyLastWillTestamentTopic can build it.
     */
    private String eventTopic;

    // Metrics tracking
    private volatile long publishAttempts = 0;
    /**
     * Each branch of handlePublishResultImpl and each early failure in the publish methods adds to
     * exactly one of these two counters.
     */
    private volatile long publishSuccesses = 0;
    private volatile long publishFailures = 0;
    private volatile long messagesReceived = 0;
    /**
     * Counted only for connect() calls that get past its early return, so waits on an ongoing
     * reconnect are not attempts.
     */
    private volatile long connectionAttempts = 0;
    private volatile long connectionFailures = 0;

    /**
     * The meter registry is optional. Without it, no gauges are registered, but counters are still
     * kept for dumpMetrics and getClientStats.
     */
    @Autowired
    @SneakyThrows
    public RteMqttClient(RteMqttConfig config, @Autowired(required = false) MeterRegistry meterRegistry) {
        this.config = config;
        this.meterRegistry = meterRegistry;

        String clientId = config.getClientId();
        // A blank or missing configured id falls back to a host-derived one, so the client always
        // connects under a non-empty identifier.
        if (!StringUtils.hasText(clientId)) {
            clientId = defaultClientId();
            log.info("MQTT client ID not configured. Using default: {}", clientId);
        }
        this.clientId = clientId;

        // The transport (host, proxy, TLS, WebSocket) is fixed here. Certificate or proxy errors
        // therefore surface when the bean is constructed, thrown unchecked via @SneakyThrows.
        this.client = Mqtt5Client.builder()
                .identifier(clientId)
                .automaticReconnectWithDefaultConfig()
                .addConnectedListener(this::onConnect)
                .addDisconnectedListener(this::onDisconnect)
                .transportConfig(buildMqttTransportConfig())
                .buildAsync();

        // Create thread pool with metrics for subscription callbacks
        this.executor = SimpleExecutor.boundedExecutor(4, "RteMqttClient");

        // Register thread pool metrics with micrometer
        if (meterRegistry != null) {
            // Micrometer gauges hold their state object weakly, so these readings depend on the
            // executor staying referenced by this bean.
            meterRegistry.gauge("mqtt.executor.pool.activeThreads", executor, ThreadPoolExecutor::getActiveCount);
            meterRegistry.gauge("mqtt.executor.pool.completedTasks", executor, ThreadPoolExecutor::getCompletedTaskCount);
            meterRegistry.gauge("mqtt.executor.pool.poolSize", executor, ThreadPoolExecutor::getPoolSize);
            meterRegistry.gauge("mqtt.executor.pool.queueSize", executor, e -> e.getQueue().size());

            // Register custom metrics
            registerMqttMetrics();
        }
    }

    /**
     * Register custom MQTT metrics with micrometer.
     */
    private void registerMqttMetrics() {
        // Guarded again because this is private and could be called apart from the constructor's
        // null check.
        if (meterRegistry == null) return;

        // Connection metrics
        meterRegistry.gauge("mqtt.client.connected", this, client -> client.client.getState().isConnected() ? 1 : 0);
        // Reports the enum position of the client state, so dashboards reading it depend on the
        // order of MqttClientState constants.
        meterRegistry.gauge("mqtt.client.state", this, client -> client.client.getState().ordinal());

        // Subscription metrics
        meterRegistry.gauge("mqtt.client.subscriptions.count", subscribedTopics, Set::size);

        // Publishing metrics
        meterRegistry.gauge("mqtt.client.publish.attempts", this, client -> client.publishAttempts);
        meterRegistry.gauge("mqtt.client.publish.successes", this, client -> client.publishSuccesses);
        meterRegistry.gauge("mqtt.client.publish.failures", this, client -> client.publishFailures);
        // Ratio in 0..1. For example, 9 attempts and 7 successes gives 0.777. It yields 0.0 before
        // any attempt instead of dividing by zero.
        meterRegistry.gauge("mqtt.client.publish.success.rate", this, 
            client -> client.publishAttempts > 0 ? (double) client.publishSuccesses / client.publishAttempts : 0.0);

        // Message metrics
        meterRegistry.gauge("mqtt.client.messages.received", this, client -> client.messagesReceived);

        // Connection metrics
        meterRegistry.gauge("mqtt.client.connection.attempts", this, client -> client.connectionAttempts);
        meterRegistry.gauge("mqtt.client.connection.failures", this, client -> client.connectionFailures);
        // Successes are derived as attempts minus failures. For example, 5 attempts with 1 failure
        // reports 0.8.
        meterRegistry.gauge("mqtt.client.connection.success.rate", this, 
            client -> client.connectionAttempts > 0 ? (double) (client.connectionAttempts - client.connectionFailures) / client.connectionAttempts : 0.0);

        log.info("[{}] Registered MQTT client metrics with micrometer", clientId);
    }

    /**
     * Returns null when the edge id or the user identity cannot be found. Nothing is cached in
     * that case, so a later call tries again, for example after configuration changes.
     */
    private String identifyLastWillTestamentTopic() {
        if (eventTopic == null) {
            String edgeId = config.getEdgeId();

            // Lookup order is the config value, then the edgeId system property, then rte.edgeId.
            // The first one with text wins.
            if (!StringUtils.hasText(edgeId)) {
                edgeId = System.getProperty("edgeId");
            }

            if (!StringUtils.hasText(edgeId)) {
                edgeId = System.getProperty("rte.edgeId");
            }

            if (!StringUtils.hasText(edgeId)) {
                log.info("No edgeId configured. LWT will be unavailable for this client");
                return null;
            }

            String username = config.getUsername();
            // With certificate-only authentication there is no username, so the client
            // certificate's CN stands in as the identity part of the topic.
            if (!StringUtils.hasText(username)) {
                username = config.clientCertCN();
            }

            if (!StringUtils.hasText(username)) {
                log.info("No username configured and no cert CN. LWT will be unavailable for this client");
                return null;
            }

            // Built from edge id, identity and the fixed suffix events, then kept for the life of
            // this object.
            eventTopic = ClientTopic.of(edgeId, username, "events");
        }

        return eventTopic;
    }


    /**
     * Blocks the calling thread for up to 10 seconds. Every failure, including a non-success
     * CONNACK, leaves as a RuntimeException carrying the cause text.
     */
    private void connect(String lastWillTestament) {
        // Returns at once when the state counts as connected or reconnecting. A reconnect still in
        // progress therefore gets no second connect, and the caller continues as if connected.
        if (client.getState().isConnectedOrReconnect()) {
            return;
        }

        log.info("Connecting to MQTT server {}:{} using client ID {}", config.getServerHost(), config.getServerPort(), clientId);
        // cleanStart(false) with a session expiry asks the broker to keep the session, and with it
        // the subscriptions, across reconnects within that interval.
        Mqtt5ConnectBuilder builder = Mqtt5Connect.builder()
                .cleanStart(false)
                .sessionExpiryInterval(config.getSessionExpirySeconds())
                .keepAlive(config.getKeepAliveSeconds());

        // The broker publishes LOST on the events topic if the connection drops without a normal
        // disconnect. It is QoS 1 and not retained, so only live subscribers see it.
        if (lastWillTestament != null) {
            Mqtt5WillPublish willPublish = Mqtt5WillPublish.builder()
                    .topic(lastWillTestament)
                    .payload(eventToPayload(Event.LOST))
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .retain(false)
                    .build();
            builder.willPublish(willPublish);
        }

        Mqtt5Connect connectParam = builder.build();
        connectionAttempts++;
        try {
            // Failures inside get, such as a timeout, an execution error or an interrupt, fall
            // into the catch alongside the rejected-ack case.
            Mqtt5ConnAck ack = client.toAsync().connect(connectParam).get(10, TimeUnit.SECONDS);
            if (ack.getReasonCode() != Mqtt5ConnAckReasonCode.SUCCESS) {
                // counted as a failure by the catch below
                String msg = String.format("[%s] MQTT connection failed. Ack=%s", clientId, ack);
                log.error(msg);
                throw new RuntimeException(msg);
            }
            log.info("[{}] MQTT connected. LWT={}", clientId, lastWillTestament);
        } catch (Exception e) {
            connectionFailures++;
            String msg = String.format("[%s] MQTT connection failed: %s", clientId, LogHelper.getCause(e));
            log.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * True if onConnect fires within 30 seconds, false on timeout.
     */
    private boolean waitForConnected() {
        return connectionFlag.waitFor(TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * Returns when connected, waits while a connect or reconnect is in progress, and otherwise
     * opens a new session. It can throw from connect(), which the publish methods turn into a
     * failed future but subscribe lets propagate.
     */
    private void ensureConnection() {
        MqttClientState state = client.getState();
        switch (state) {
            case CONNECTED:
                return;
            case CONNECTING:
            case DISCONNECTED_RECONNECT:
            case CONNECTING_RECONNECT:
                // On success the library's own reconnect finished. On timeout it falls through to
                // connect(), which still returns early if the state is a reconnect one.
                if (waitForConnected()) {
                    return;
                }
                // connection timeout and we need to retry
                break;
            case DISCONNECTED:
                // no connection. Try it
                break;
        }

        // The will topic must be known before connecting, because the will message is part of the
        // CONNECT packet.
        String lastWillTestamentTopic = identifyLastWillTestamentTopic();
        connect(lastWillTestamentTopic);
    }

    /**
     * Keeps only the first label of the local host name. For example, node7.lab becomes rte-node7.
     * A name with no dot, or one starting with a dot, is used whole.
     */
    @SneakyThrows
    private String defaultClientId() {
        String hostname = InetAddress.getLocalHost().getHostName();
        int i = hostname.indexOf('.');
        if (i > 0) hostname = hostname.substring(0, i);
        return "rte-" + hostname;
    }

    /**
     * Lets the Spring container run close() when it destroys the bean.
     */
    @PreDestroy
    void preDestroy() {
        close();
    }


    /**
     * Produces JSON such as {"event":"DISCONNECT"} from the enum constant name.
     */
    private static byte[] eventToPayload(Event event) {
        return String.format("{\"event\":\"%s\"}", event.name()).getBytes();
    }

    /**
     * Best effort only. It does nothing without a cached events topic or an active connection, and
     * any error is logged at info, never thrown. The non-blocking mode returns without observing
     * the publish result.
     */
    private void sendGracefulEvent(Event event, boolean blocking) {
        if (eventTopic == null) return;
        if (!client.getState().isConnected()) return;
        try {
            // Goes through publishAsync, so these announcements count toward the publish metrics
            // like any other message.
            CompletableFuture<Void> f = publishAsync(eventTopic, eventToPayload(event));
            if (blocking) {
                f.get(10, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            log.info("[{}] Fail sending graceful disconnect: {}", clientId, LogHelper.getCause(e));
        }
    }

    /**
     * Synchronized so that concurrent close calls, such as preDestroy alongside an explicit close,
     * run one after the other. After a first close, the client is no longer connected and the
     * executor is shut down, so a second call does nothing.
     */
    @Override
    synchronized public void close() {
        // first try to send disconnect event
        if (client.getState().isConnected()) {
            log.info("[{}] Shutting down MQTT Client", clientId);

            // Blocking, for up to 10 seconds, so the DISCONNECT event is sent before the
            // connection closes. A normal disconnect also keeps the broker from publishing the
            // LOST will.
            sendGracefulEvent(Event.DISCONNECT, true);

            // then close the mqtt client
            try {
                client.toBlocking().disconnect();
            } catch (Exception e) {
                log.debug("[{}] Error destroying MQTT client", clientId, e);
            }
        }

        // The executor shuts down after the client has disconnected, so no new callbacks arrive
        // while queued ones finish, for up to 60 seconds. Metrics are dumped only on the call that
        // actually shuts the executor down.
        if (executor != null && !executor.isShutdown()) {
            boolean ret = false;
            try {
                executor.shutdown();
                ret = executor.awaitTermination(60, TimeUnit.SECONDS);
                log.info("[{}] executor awaitTermination ret = {}", clientId, ret);
            } catch (Exception e) {
                log.error("[{}] Error closing MQTT client executor", clientId, e);
            }

            // Dump metrics on shutdown for diagnostics
            dumpMetrics();
        }
    }

    /**
     * Called by the library on every successful connect, including automatic reconnects.
     */
    void onConnect(MqttClientConnectedContext context) {
        log.info("[{}] Connected to MQTT server. Client state - {} ", clientId, context.getClientConfig().getState());
        // Releases any thread blocked in waitForConnected.
        connectionFlag.set();
        // Non-blocking because this runs on the client's listener thread. Waiting here for a
        // PUBACK could hold up the connection it belongs to.
        sendGracefulEvent(Event.CONNECT, false);
    }

    /**
     * Called for both failed connect attempts and lost connections. Automatic reconnect continues
     * afterwards on its own.
     */
    void onDisconnect(MqttClientDisconnectedContext context) {
        Throwable cause = context.getCause();
        log.warn("[{}] Disconnected from MQTT server. Client state: {}. Reason: {}", clientId, context.getClientConfig().getState(), LogHelper.getCause(cause));

        // Unresolvable hosts and closed connections get the short warning only. Any other cause is
        // logged again with its stack trace.
        boolean knowException = (cause instanceof UnknownHostException | cause instanceof ConnectionClosedException);
        if (!knowException) {
            log.warn("[{}] Disconnected", clientId, cause);
        }

        // Makes callers of ensureConnection wait again until the next onConnect.
        connectionFlag.reset();
    }

    /**
     * Throws IOException when certificate or key data cannot be loaded.
     */
    private MqttClientTransportConfig buildMqttTransportConfig() throws IOException {
        MqttClientTransportConfigBuilder transportConfigBuilder = MqttClientTransportConfig.builder()
                .serverHost(config.getServerHost())
                .serverPort(config.getServerPort());

        // check for proxy
        String proxyHost = config.getProxyHost();
        String proxyPort = config.getProxyPort();
        // The HTTP proxy is used only when both host and port have text. A non-numeric port makes
        // Integer.parseInt throw here.
        if (StringUtils.hasText(proxyHost) && StringUtils.hasText(proxyPort)) {
            log.info("RteMqttClient: proxyHost={}, proxyPort={}", proxyHost, proxyPort);
            String proxyUser = config.getProxyUser();
            String proxyPassword = config.getProxyPassword();
            transportConfigBuilder = transportConfigBuilder.proxyConfig()
                    .protocol(MqttProxyProtocol.HTTP)
                    .host(proxyHost)
                    .port(Integer.parseInt(proxyPort))
                    .applyProxyConfig();

            // Proxy credentials are added only when both user and password are present. One alone
            // is ignored.
            if (StringUtils.hasText(proxyUser) && StringUtils.hasText(proxyPassword)) {
                log.info("RteMqttClient: proxyUser={}", proxyUser);
                transportConfigBuilder = transportConfigBuilder.proxyConfig()
                        .username(proxyUser)
                        .password(proxyPassword)
                        .applyProxyConfig();
            }
        }

        // The CA, client certificate and client key are all loaded only when SSL is on. The client
        // chain feeds both the key manager and the trust store.
        if (config.isSsl()) {
            String caCert = RteMqttConfig.loadCertData(config.getCaCert());
            String clientCert = RteMqttConfig.loadCertData(config.getClientCert());
            String clientKey = RteMqttConfig.loadCertData(config.getClientKey());

            List<Certificate> clientCertChain = MqttConnectOptionsUtil.loadCertificateChain(clientCert);
            // The trust material holds the CA chain followed by the client chain, combined with
            // the JVM trust store password.
            List<Certificate> mergedChain = new ArrayList<>();
            mergedChain.addAll(MqttConnectOptionsUtil.loadCertificateChain(caCert));
            mergedChain.addAll(clientCertChain);


            transportConfigBuilder = transportConfigBuilder.sslConfig()
                    .trustManagerFactory(MqttConnectOptionsUtil.getTrustManagerFactory(config.getJvmTrustStorePassword(), mergedChain))
                    .keyManagerFactory(MqttConnectOptionsUtil.getKeyManagerFactory(clientCertChain, clientKey))
                    .hostnameVerifier(new DefaultHostnameVerifier())
                    .applySslConfig();

            // Expects at least one certificate in the client chain. This is the same CN that
            // identifyLastWillTestamentTopic can use as identity.
            String commonName = MqttConnectOptionsUtil.getX509CertCN(clientCertChain.get(0));
            log.info("[{}] Client cert CN: {}", clientId, commonName);
        }

        // Configure WebSocket Secure (WSS) if enabled
        if (config.isWss()) {
            log.info("[{}] WSS protocol configured for MQTT", clientId);
            // With WSS, MQTT runs over a WebSocket at the /mqtt path on the same host and port.
            transportConfigBuilder = transportConfigBuilder
                .webSocketConfig()
                .serverPath("/mqtt")
                .applyWebSocketConfig();
        }

        return transportConfigBuilder.build();
    }

    /**
     * @param topic   topic
     * @param payload data to publish
     * @return future indicate if data is published or failed
     */
    public CompletableFuture<Void> publishAsync(String topic, byte[] payload) {
        // Counted before connecting, so a connection failure still counts as one attempt and one
        // failure. ensureConnection can block the caller before the future is returned.
        publishAttempts++;
        try {
            ensureConnection();
        } catch (Exception e) {
            publishFailures++;
            return CompletableFuture.failedFuture(e);
        }

        log.debug("[{}] Publishing to: {}", clientId, topic);
        Mqtt5Publish p = Mqtt5Publish.builder()
                .topic(topic)
                .qos(MqttQos.AT_LEAST_ONCE)
                .payload(payload)
                .retain(false)
                .build();
        // handle turns each outcome into a nested future, and thenCompose(future -> future)
        // flattens it, so the caller sees either null or the mapped failure.
        return client.publish(p)
                .handle(this::handlePublishResultRequireSubscriber)
                .thenCompose(future -> future);
    }

    /**
     * Publish to retained topic.
     *
     * @param topic   topic
     * @param payload payload
     * @param ttlMs   message expiry
     * @return future indicate if data is published or failed
     */
    public CompletableFuture<Void> publishRetainedAsync(String topic, byte[] payload, long ttlMs) {
        // Same counting and connection steps as publishAsync.
        publishAttempts++;
        try {
            ensureConnection();
        } catch (Exception e) {
            publishFailures++;
            return CompletableFuture.failedFuture(e);
        }

        log.debug("[{}] Publishing (retained) to: {}", clientId, topic);
        // Expiry is rounded up to whole seconds. For example, ttlMs 1500 gives 2499 ms and then 2
        // s, ttlMs 1000 gives 1 s, and ttlMs 0 gives 0.
        Mqtt5Publish p = Mqtt5Publish.builder()
                .topic(topic)
                .qos(MqttQos.AT_LEAST_ONCE)
                .payload(payload)
                .retain(true)
                .messageExpiryInterval(TimeUnit.MILLISECONDS.toSeconds(ttlMs + 999))
                .build();
        // Uses the handler that accepts NO_MATCHING_SUBSCRIBERS, since a retained message is kept
        // for later subscribers even when no one is listening now.
        return client.publish(p)
                .handle(this::handlePublishResultAllowNoSubscriber)
                .thenCompose(future -> future);
    }

    /**
     * A missing broker reason string becomes an empty string, so the exception always carries a
     * reason code and a non-null text.
     */
    private CompletableFuture<Void> error(Mqtt5ReasonCode code, Optional<MqttUtf8String> reason) {
        String strReason = reason.orElse(MqttUtf8String.of("")).toString();
        return CompletableFuture.failedFuture(new MqttPublishException(code, strReason));
    }

    /**
     * Used for normal publishes, where a broker reply of no matching subscribers is treated as a
     * failure.
     */
    private CompletableFuture<Void> handlePublishResultRequireSubscriber(Mqtt5PublishResult result, Throwable ex) {
        return handlePublishResultImpl(result, ex, false);
    }

    private CompletableFuture<Void> handlePublishResultAllowNoSubscriber(Mqtt5PublishResult result, Throwable ex) {
        return handlePublishResultImpl(result, ex, true);
    }

    /**
     * Each branch updates exactly one of publishSuccesses or publishFailures and returns an
     * already completed future.
     */
    private CompletableFuture<Void> handlePublishResultImpl(Mqtt5PublishResult result, Throwable ex, boolean allowNoSubscriber) {
        Throwable e = ex;
        // result is only touched when ex is null. A transport exception can arrive with no result
        // at all.
        if (e == null && result.getError().isPresent()) {
            e = result.getError().get();
        }

        if (e != null) {
            publishFailures++;
            return CompletableFuture.failedFuture(e);
        }

        // Both publish methods use QoS 1, so a PUBACK result is the expected path.
        if (result instanceof Mqtt5PublishResult.Mqtt5Qos1Result) {
            Mqtt5PubAck acknowledgement = ((Mqtt5PublishResult.Mqtt5Qos1Result) result).getPubAck();
            Mqtt5PubAckReasonCode code = acknowledgement.getReasonCode();
            if (code == Mqtt5PubAckReasonCode.SUCCESS) {
                publishSuccesses++;
                log.info("[{}] Published (QoS1): {}", clientId, result);
                return CompletableFuture.completedFuture(null);
            } else if (code == Mqtt5PubAckReasonCode.NO_MATCHING_SUBSCRIBERS) {
                // The only case where the two handlers differ.
                if (allowNoSubscriber) {
                    publishSuccesses++;
                    log.info("[{}] Published (QoS1, NoSubscriber but allowed): {}", clientId, result);
                    return CompletableFuture.completedFuture(null);
                } else {
                    publishFailures++;
                    log.error("[{}] Fail publishing (QoS1) message: {}", clientId, result);
                    return error(code, acknowledgement.getReasonString());
                }
            } else {
                publishFailures++;
                log.error("[{}] Fail publishing (QoS1) message: {}", clientId, result);
                return error(code, acknowledgement.getReasonString());
            }
        } else if (result instanceof Mqtt5PublishResult.Mqtt5Qos2Result) {
            Mqtt5PubRec received = ((Mqtt5PublishResult.Mqtt5Qos2Result) result).getPubRec();
            Mqtt5PubRecReasonCode code = received.getReasonCode();
            if (code == Mqtt5PubRecReasonCode.SUCCESS) {
                publishSuccesses++;
                log.info("[{}] Published (QoS2): {}", clientId, result);
                return CompletableFuture.completedFuture(null);
            } else if (code == Mqtt5PubRecReasonCode.NO_MATCHING_SUBSCRIBERS) {
                if (allowNoSubscriber) {
                    publishSuccesses++;
                    log.info("[{}] Published (QoS2, NoSubscriber but allowed): {}", clientId, result);
                    return CompletableFuture.completedFuture(null);
                } else {
                    publishFailures++;
                    log.error("[{}] Fail publishing (QoS2) message: {}", clientId, result);
                    return error(code, received.getReasonString());
                }
            } else {
                publishFailures++;
                log.error("[{}] Fail publishing (QoS2) message: {}", clientId, result);
                return error(code, received.getReasonString());
            }
        } else {
            // should not happen
            publishFailures++;
            // Any other result type, such as QoS 0, is reported as a failed publish.
            log.error("[{}] Fail publishing message: {}. Unknown Mqtt5PublishResult class: {}", clientId, result, result.getClass().getName());
            return CompletableFuture.failedFuture(new RuntimeException("Unknown MQTT Publish Result class: " + result.getClass().getName()));
        }
    }

    /**
     * @param topicName         topic
     * @param callback message receipt callback
     */
    public void subscribe(String topicName, Consumer<Mqtt5Publish> callback) {
        // Connects first, so a connection failure propagates as an exception before the duplicate
        // check.
        ensureConnection();

        // Only topics already granted count as duplicates. A topic whose subscribe failed can be
        // subscribed again.
        if (subscribedTopics.contains(topicName)) {
            throw new RuntimeException("Topic already subscribed.");
        }

        // Counts every delivered message and catches any Throwable from the user callback, so one
        // bad message cannot break delivery on the executor thread.
        Consumer<Mqtt5Publish> safeCallback = msg -> {
            messagesReceived++;
            try {
                callback.accept(msg);
            } catch (Throwable t) {
                log.error("Unexpected error from custom callback. msg={}", msg, t);
            }
        };

        try {
            client.toAsync().subscribeWith()
                    .topicFilter(topicName)
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .callback(safeCallback)
                    .executor(executor)
                    .send()
                    .whenCompleteAsync((_ack, ex) -> {
                        // When subscribe fails with an MQTT message exception, there is no SubAck,
                        // so the broker reply is taken from the exception for logging.
                        if (ex != null) {
                            Object reportedAck = _ack;
                            if (_ack == null && ex instanceof Mqtt5MessageException) {
                                reportedAck = ((Mqtt5MessageException) ex).getMqttMessage();
                            }
                            log.error("[{}] Error subscribing to MQTT topic {}. Ack={}", clientId, topicName, reportedAck, ex);
                        } else if (_ack.getReasonCodes().isEmpty()) {
                            log.error("[{}] Error subscribing to MQTT topic {}: Ack={} <empty-ack>", clientId, topicName, _ack);
                        } else {
                            // Only one topic filter is sent, so only the first reason code is
                            // checked. Any granted QoS counts as subscribed, even if lower than
                            // requested.
                            Mqtt5SubAckReasonCode c = _ack.getReasonCodes().get(0);
                            if (c == Mqtt5SubAckReasonCode.GRANTED_QOS_0 || c == Mqtt5SubAckReasonCode.GRANTED_QOS_1 || c == Mqtt5SubAckReasonCode.GRANTED_QOS_2) {
                                subscribedTopics.add(topicName);
                                log.info("[{}] Success subscribed to MQTT topic {}.", clientId, topicName);
                            } else {
                                log.error("[{}] Error subscribing to MQTT topic {}. Ack={}", clientId, topicName, _ack);
                            }
                        }
                    }).get(20, TimeUnit.SECONDS);

        } catch (Exception e) {
            // Timeouts and failed sends end here and are logged, not rethrown. The outcome is
            // decided solely by the set check below.
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof Mqtt5MessageException) {
                Mqtt5MessageException mme = (Mqtt5MessageException) cause;
                log.error("[{}] Error subscribing to MQTT topic {}: {}", clientId, topicName, mme.getMqttMessage());
            } else {
                log.error("[{}] Error subscribing to MQTT topic {}.", clientId, topicName, e);
            }
        }
        // Success means the completion handler added the topic. Every other path ends in this
        // exception.
        if (!subscribedTopics.contains(topicName)) {
            throw new RuntimeException("Failed to subscribe to MQTT topic " + topicName);
        }
    }

    /**
     * Returns true if the topic is not tracked or the broker confirmed removal, and false if
     * disconnected, rejected or errored. In those cases the topic stays tracked.
     */
    public boolean unsubscribe(String topicName) {
        if (!subscribedTopics.contains(topicName)) {
            return true;
        }

        // No unsubscribe is sent while disconnected, so the caller must retry later to remove the
        // topic.
        if (!client.getState().isConnected()) {
            log.info("[{}] Unsubscribed to MQTT topic {}, client not connected.", clientId, topicName);
            return false;
        }

        try {
            // Blocks the caller until the UNSUBACK arrives, with no timeout of its own.
            Mqtt5UnsubAck ack = client.toBlocking().unsubscribeWith().topicFilter(topicName).send();
            if (ack.getReasonCodes().isEmpty() || ack.getReasonCodes().get(0) != Mqtt5UnsubAckReasonCode.SUCCESS) {
                log.info("[{}] Error unsubscribing to MQTT topic {}. Ack={}", clientId, topicName, ack);
            } else {
                subscribedTopics.remove(topicName);
                log.info("[{}] Unsubscribed to MQTT topic {}", clientId, topicName);
                return true;
            }
        } catch (Exception e) {
            log.error("[{}] Error unsubscribing to MQTT topic {}.", clientId, topicName, e);
        }
        return false;
    }

    /**
     * Exposes the underlying client. Subscriptions made directly on it bypass subscribedTopics and
     * the callback executor.
     */
    public Mqtt5AsyncClient getMqtt5Client() {
        return client;
    }

    /**
     * Check if MQTT client is connected.
     */
    public boolean isMqttConnected() {
        return client.getState().isConnected();
    }

    // get merged info of all stats
    public Map<String, Object> getClientStats() {
        // A snapshot of the current state, built fresh on each call.
        Map<String, Object> stats = new HashMap<>();
        stats.put("clientId", clientId);
        stats.put("connected", client.getState().isConnected());
        stats.put("subscribedTopics", subscribedTopics.size());

        // add thread pool stats if available
        if (this.executor != null) {
            stats.put("executor.activeThreads", this.executor.getActiveCount());
            stats.put("executor.queueSize", this.executor.getQueue().size());
            stats.put("executor.completedTasks", this.executor.getCompletedTaskCount());
            stats.put("executor.poolSize", this.executor.getPoolSize());
        }

        return stats;
    }

    /**
     * Dump all collected metrics to log for diagnostics.
     */
    public void dumpMetrics() {
        // Also called from close() as the last step of shutdown.
        log.info("=== MQTT Client Metrics for {} ===", clientId);
        log.info("Connection State: {} ({})", client.getState(), client.getState().isConnected() ? "CONNECTED" : "DISCONNECTED");
        log.info("Subscriptions Count: {}", subscribedTopics.size());
        log.info("Subscribed Topics: {}", subscribedTopics);
        log.info("Publish Attempts: {}", publishAttempts);
        log.info("Publish Successes: {}", publishSuccesses);
        log.info("Publish Failures: {}", publishFailures);
        // Uses integer percent. For example, 7 successes of 9 attempts gives 700 / 9 = 77, and 0
        // is printed before any attempt.
        log.info("Publish Success Rate: {}%", publishAttempts > 0 ? (publishSuccesses * 100 / publishAttempts) : 0);
        log.info("Messages Received: {}", messagesReceived);
        log.info("Connection Attempts: {}", connectionAttempts);
        log.info("Connection Failures: {}", connectionFailures);
        log.info("Connection Success Rate: {}%", connectionAttempts > 0 ? ((connectionAttempts - connectionFailures) * 100 / connectionAttempts) : 0);

        if (this.executor != null) {
            log.info("Executor Active Threads: {}", this.executor.getActiveCount());
            log.info("Executor Queue Size: {}", this.executor.getQueue().size());
            log.info("Executor Pool Size: {}", this.executor.getPoolSize());
            log.info("Executor Completed Tasks: {}", this.executor.getCompletedTaskCount());
        }
        log.info("=== End MQTT Client Metrics ===");
    }

}
