/*
 * Connects the agent to an MQTT 5 endpoint over mutual TLS and runs the commands that arrive on
 * the agent's command topic. startup builds the connection message, the client and a callback
 * pool, blocks until connected, then derives the topic name and subscribes; shutdown disconnects
 * and drains the pool. TLS key and trust material come from the MqttCertManager passed in. The
 * connected and disconnected listeners keep isConnected current while the client reconnects on its
 * own, and a COLLECT_DCT command passes its write access token to DctHandler.
 */
package com.solbevo.vdi.agent.standalone.titan.mqtt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.client.mqtt.MqttClientTransportConfig;
import com.hivemq.client.mqtt.MqttClientTransportConfigBuilder;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5Connect;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectBuilder;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAckReasonCode;
import com.solbevo.vdi.agent.standalone.titan.DctHandler;
import com.solbevo.vdi.logger.Logger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;

public class EdgeMqttHandler {
    private static Logger log = Logger.getLogger(EdgeMqttHandler.class);
    private MqttConfig mqttConfig;
    private MqttCertManager mqttCertManager;
    private Mqtt5Connect connect;
    private Mqtt5Client client = null;

    /** Thread pool used to execute the received MQTT topic callbacks */
    private ThreadPoolExecutor executor;
    private String endpointServer;
    private int endpointPort;
    /**
     * The %s is filled with the short identity, so an identity of abc gives
     * desktop/agent/abc/command.
     */
    private static final String MQTT_COMMAND_TOPIC = "desktop/agent/%s/command";

    // Topics we subcribe to.
    private String commandSubscribeTopic;
    /**
     * Set only from the client's connected and disconnected listeners, so it follows the live
     * connection, including automatic reconnects.
     */
    public boolean isConnected = false;

    public EdgeMqttHandler(MqttConfig config, MqttCertManager certManager)  {
        log.debug("Initializing EdgeMqttHandler");
        mqttConfig = config;
        mqttCertManager = certManager;
        
        log.debug("EdgeMqttHandler initialized successfully");
    }

    public void startup() {
        connectToEndPoint();
    }

    public void shutdown() {
        disconnectFromEndpoint();
    }

    private void connectToEndPoint() {
        // With no host configured no client is built, so client stays null and shutdown returns at
        // once.
        if(StringUtils.isEmpty(mqttConfig.getEndpointHost())){
            log.debug("EndpointHost is empty. Skip connecting to Endpoint.");
            return;
        }

        // step 1: build client
        try {
            buildMqtt5Client();
        } catch (Exception e) {
            log.error("Failed to build endpoint client" + e);
            return;
        }

        // step 2: connect Endpoint
        client.toBlocking().connect(connect);
        // The topic name must be set before subscribeTopics runs; the blocking connect just above
        // throws out of startup on failure, so neither step runs then.
        configureTopicNames();

        // step 3: subscribe topics

        subscribeTopics();
    }

    private void disconnectFromEndpoint() {
        if(client == null) {
            return;
        }
        try {
            client.toBlocking().disconnect();
        } catch (Exception e) {
            log.debug("Endpoint client disconnect failed: " + e.getMessage());
        }
        // Callbacks already queued still run; awaitTermination below waits up to ten seconds for
        // them and returns whether or not they finished.
        executor.shutdown();

        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch(InterruptedException e) {
            log.warn("Endpoint executor shutdown interruptted.");
        }
    }

    private void buildMqtt5Client() throws Exception {
        Mqtt5ConnectBuilder connectBuilder = Mqtt5Connect.builder();
        // cleanStart asks the broker for a fresh session, and the keepAlive of 10 is in seconds.
        connect = connectBuilder.
                        cleanStart(true).
                        keepAlive(10).
                        build();

        client = Mqtt5Client.builder()
                .serverHost(mqttConfig.getEndpointHost()).
                serverPort(mqttConfig.getEndpointPort()).
                transportConfig(mqttTransportConfig()).
                automaticReconnectWithDefaultConfig()
                .addConnectedListener(this::onConnected)
                .addDisconnectedListener(this::onDisconnected)
                .identifier(mqttConfig.getIdentity()).
                build();

        // Runs subscription callbacks; because the work queue is unbounded, ThreadPoolExecutor
        // queues extra tasks instead of growing past the three core threads.
        executor = new ThreadPoolExecutor(3, 5,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());
    }

    private MqttClientTransportConfig mqttTransportConfig () throws Exception {
        MqttClientTransportConfigBuilder transportConfigBuilder = 
            MqttClientTransportConfig.builder().
                serverHost(mqttConfig.getEndpointHost()).
                serverPort(mqttConfig.getEndpointPort());

        // The client presents the key held in the cert manager's keystore, trusts the server
        // through that same keystore, and checks that the server certificate matches the host
        // name.
        transportConfigBuilder = transportConfigBuilder.
                sslConfig()
                .trustManagerFactory(mqttCertManager.getTrustManagerFactory())
                .keyManagerFactory(mqttCertManager.getKeyManagerFactory())
                .hostnameVerifier(new DefaultHostnameVerifier())
                .applySslConfig();
        return transportConfigBuilder.build();
    }

    private void configureTopicNames()  {
        String identity = mqttConfig.getShortIdentity();
        commandSubscribeTopic = String.format(MQTT_COMMAND_TOPIC, identity);
    }

    /**
     * Subscribes at QoS 2 and runs callback on the executor for each message. get() blocks until
     * the broker's SUBACK arrives, and the method returns true only when the first reason code
     * grants QoS 2, so a lower grant or an error code gives false; any exception is logged and
     * also gives false.
     */
    public boolean subscribeToTopic(String topicName, Consumer<Mqtt5Publish> callback) {
        try {
            CompletableFuture<Mqtt5SubAck> subFutre =
                client.toAsync().subscribeWith().topicFilter(topicName).
                    qos(MqttQos.EXACTLY_ONCE).
                    callback(callback).executor(executor).
                    send();
            log.info("Subscribed to MQTT topic [{}]", new Object[] {topicName});
            // Logs only if the acknowledgement has already arrived; the result is awaited below in
            // either case.
            if (subFutre.isDone()) {
                log.info("subscribe done");
            }
        
            if(subFutre.get().getReasonCodes().get(0).equals(Mqtt5SubAckReasonCode.GRANTED_QOS_2)) {
                log.info("The subscription is accepted");
                return true;
            } else return false;
        } catch (Exception e) {
            log.error("Error subscribing to MQTT server topic {}.", new Object[] {topicName, e});
            return false;
        }
    }

    public void subscribeTopics() {

        // The result is ignored, so a refused subscription shows only in the log.
        subscribeToTopic(commandSubscribeTopic, this::handleCommand);
    }

    private void onConnected(MqttClientConnectedContext context) {
        log.info("Endpoint channel is connected.");
        isConnected = true;
    }

    private void onDisconnected(MqttClientDisconnectedContext context) {
        log.info("Endpoint channel is disconnected.");
        isConnected = false;
    }

    private void handleCommand(Mqtt5Publish mqtt5Publish) {

        String topic = mqtt5Publish.getTopic().toString();
        // Decoded with the platform default charset.
        String payload = new String(mqtt5Publish.getPayloadAsBytes());
        // Masks the token value for the debug log only; the unmasked payload is what gets parsed.
        // For {"writeAccessToken":"abc"} the logged text is {"writeAccessToken":"xxxxx"}.
        String out = payload.replaceAll("(\"writeAccessToken\":\".*?\")", "\"writeAccessToken\":\"xxxxx\"");
        log.debug("Receive command " + out + " from topic " + topic);
        ObjectMapper objectMapper = new ObjectMapper();
        try{
            JsonNode node = objectMapper.readTree(payload);
            // With no command field, get returns null and the call throws, which the catch logs; a
            // value that is not text yields null and falls to the invalid branch.
            String command = node.get("command").textValue();
            if(StringUtils.equalsIgnoreCase(command, "COLLECT_DCT")) {
                // Needs data.writeAccessToken in the payload; if either level is absent the
                // exception is caught and logged.
                DctHandler.getInstance().collectDct(node.get("data").get("writeAccessToken").textValue());
            } else {
                log.debug ("Invalid command received: " + command);
            }
        } catch (Exception e) {
            log.error("HandleCommand exception: " + e.getMessage());
        }
    }
}
