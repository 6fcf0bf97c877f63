package com.solbevo.horizon.sg.xpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.solbevo.horizon.sg.common.rte.model.RteRequest;
import com.solbevo.horizon.sg.common.rte.model.RteResponse;
import com.solbevo.horizon.sg.common.rte.mqtt.ClientTopic;
import com.solbevo.horizon.sg.common.rte.mqtt.RteMqttConfig;
import com.solbevo.horizon.sg.common.rte.mqtt.RteServer;
import com.solbevo.horizon.sg.common.rte.util.MessageSerializer;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The edge program against a real MQTT broker: requests go to the client's request topic and the
 * answers come back on its response topic.
 */
class RteServerMqttTest {
    private static final String EDGE = "edge-1";
    private static final String CLIENT = "xpe-edge";
    private static EmbeddedActiveMQ broker;
    private static RteServer rteServer;
    private static Mqtt5BlockingClient cloud;
    private static final Map<String, RteResponse> responses = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        Path home = Files.createTempDirectory("mqtt-broker");
        broker = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl()
                .setPersistenceEnabled(false).setSecurityEnabled(false)
                .setJournalDirectory(home.resolve("journal").toString())
                .setBindingsDirectory(home.resolve("bindings").toString())
                .setPagingDirectory(home.resolve("paging").toString())
                .setLargeMessagesDirectory(home.resolve("large").toString())
                .addAcceptorConfiguration("mqtt", "tcp://" + host + ":" + port + "?protocols=MQTT"));
        broker.start();

        XpeTestSupport.connect();
        RteMqttConfig mqtt = new RteMqttConfig();
        mqtt.setServerHost(host);
        mqtt.setServerPort(port);
        mqtt.setClientId(CLIENT);
        mqtt.setSessionExpirySeconds(60);
        mqtt.setKeepAliveSeconds(30);
        rteServer = XpeRteServer.start(mqtt, EDGE, CLIENT, XpeTestSupport.access(XpeTestSupport.URL, "secret"));

        cloud = Mqtt5Client.builder().identifier("cloud").serverHost(host).serverPort(port).buildBlocking();
        cloud.connect();
        cloud.toAsync().subscribeWith().topicFilter(ClientTopic.of(EDGE, CLIENT, RteServer.RESPONSE_CONTEXT))
                .qos(MqttQos.AT_LEAST_ONCE)
                .callback(p -> {
                    RteResponse r = MessageSerializer.deserialize(p.getPayloadAsBytes(), RteResponse.class);
                    responses.put(r.taskId, r);
                })
                .send().get(10, TimeUnit.SECONDS);
    }

    @AfterAll
    static void stop() throws Exception {
        if (cloud != null) {
            cloud.disconnect();
        }
        if (rteServer != null) {
            rteServer.close();
        }
        if (broker != null) {
            broker.stop();
        }
    }

    private static RteResponse call(String taskId, String service, String method, Object... args) throws Exception {
        cloud.publishWith().topic(RteServer.requestTopic(EDGE, CLIENT)).qos(MqttQos.AT_LEAST_ONCE)
                .payload(MessageSerializer.serialize(new RteRequest(taskId, "trace-" + taskId, service, method, args)))
                .send();
        for (int i = 0; i < 1200 && !responses.containsKey(taskId); i++) {
            Thread.sleep(100);
        }
        return responses.get(taskId);
    }

    @Test
    void discoveryAndCloneRequestsAreAnsweredOverMqtt() throws Exception {
        RteResponse discovery = call("t-discovery", "discovery", "listResourceContainers");
        assertNull(discovery.error);
        assertEquals("cluster-a", ((Map<?, ?>) ((List<?>) discovery.data).get(0)).get("name"));

        NutanixVmCustomization desktop = new NutanixVmCustomization();
        desktop.setVmId("desk-mqtt");
        RteResponse clone = call("t-clone", "xpe", "cloneVM", XpeTestSupport.template("pool-mqtt"), desktop);
        assertNull(clone.error);
        Map<?, ?> task = (Map<?, ?>) clone.data;
        assertEquals("SUCCEEDED", task.get("prismCentralTaskStatus"), String.valueOf(task.get("errorMessage")));
        assertNotNull(XpeTestSupport.find("vms", "name", "desk-mqtt"));
    }

    @Test
    void requestForAnUnknownMethodIsAnsweredWithAnError() throws Exception {
        RteResponse response = call("t-bad", "xpe", "formatDisk", "vm-1");
        assertNotNull(response.error);
        assertTrue(response.error.message.contains("formatDisk"), response.error.message);
    }
}
