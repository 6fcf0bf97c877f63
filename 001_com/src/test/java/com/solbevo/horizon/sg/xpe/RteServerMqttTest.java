/*
 * Runs XpeRteServer.main on a daemon thread, configured through system properties, and talks to it
 * as an MQTT client named cloud over the broker that Hosts starts. start subscribes to the
 * response topic before sending anything. The subscription callback deserializes each RteResponse
 * into responses, keyed by task id. call publishes a request to the request topic and polls that
 * map, so every test depends on start having seen the program answer.
 */
package com.solbevo.horizon.sg.xpe;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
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
import com.solbevo.horizon.sg.common.rte.mqtt.RteServer;
import com.solbevo.horizon.sg.common.rte.util.MessageSerializer;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Hosts;

/**
 * The edge program, started by its main as the README runs it, against the launcher's MQTT broker
 * and the Prism stand-in: requests go to the client's request topic and the answers come back on
 * its response topic.
 */
class RteServerMqttTest {
    /**
     * EDGE and CLIENT go both into the program's properties and into the topic names, so the two
     * sides meet on the same topics.
     */
    private static final String EDGE = "edge-1";
    private static final String CLIENT = "xpe-edge";
    private static Mqtt5BlockingClient cloud;
    /**
     * Written by the subscription callback and read by the polling test code, hence a concurrent
     * map.
     */
    private static final Map<String, RteResponse> responses = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        XpeTestSupport.prism();
        // The broker's port is read back later from hosts.mqttPort() rather than taken from these
        // arguments.
        Hosts hosts = Hosts.start("--ldap-port", "0", "--mqtt", "0");
        Map.of("rte.edgeId", EDGE, "rte.clientId", CLIENT, "xpe.prism.url", XpeTestSupport.URL,
                "xpe.prism.username", "admin", "xpe.prism.password", "secret",
                "xpe.prism.thumbprint", XpeTestSupport.prism().thumbprint()).forEach(System::setProperty);
        // assertDoesNotThrow runs on the program thread, so a failure there does not fail a test
        // by itself; start notices it through program.isAlive() and the missing t-ready answer.
        Thread program = new Thread(() -> assertDoesNotThrow(() -> XpeRteServer.main(new String[0])));
        program.setDaemon(true);
        program.start();

        cloud = Mqtt5Client.builder().identifier("cloud").serverHost(System.getProperty("mqtt.serverHost")).serverPort(hosts.mqttPort()).buildBlocking();
        cloud.connect();
        // The response subscription is confirmed, waiting at most 10 seconds, before the first
        // request is sent, so no answer is missed.
        cloud.toAsync().subscribeWith().topicFilter(ClientTopic.of(EDGE, CLIENT, RteServer.RESPONSE_CONTEXT))
                .qos(MqttQos.AT_LEAST_ONCE)
                .callback(p -> {
                    RteResponse r = MessageSerializer.deserialize(p.getPayloadAsBytes(), RteResponse.class);
                    responses.put(r.taskId, r);
                })
                .send().get(10, TimeUnit.SECONDS);
        // The program subscribes once it has reached Prism; until then requests go unheard.
        for (int i = 0; i < 600 && program.isAlive() && !responses.containsKey("t-ready"); i++) {
            publish(new RteRequest("t-ready", "trace-ready", "discovery", "listResourceContainers", null));
            Thread.sleep(100);
        }
        assertNotNull(responses.get("t-ready"), "the edge program does not answer");
    }

    @AfterAll
    static void stop() {
        if (cloud != null) {
            cloud.disconnect();
        }
    }

    private static void publish(RteRequest request) {
        cloud.publishWith().topic(RteServer.requestTopic(EDGE, CLIENT)).qos(MqttQos.AT_LEAST_ONCE)
                .payload(MessageSerializer.serialize(request)).send();
    }

    /**
     * Waits up to 1200 × 100 ms, about 120 seconds, and returns null if no answer came, which
     * makes the caller's first field access throw.
     */
    private static RteResponse call(String taskId, String service, String method, Object... args) throws Exception {
        publish(new RteRequest(taskId, "trace-" + taskId, service, method, args));
        for (int i = 0; i < 1200 && !responses.containsKey(taskId); i++) {
            Thread.sleep(100);
        }
        return responses.get(taskId);
    }

    @Test
    void discoveryAndCloneRequestsAreAnsweredOverMqtt() throws Exception {
        RteResponse discovery = call("t-discovery", "discovery", "listResourceContainers");
        assertNull(discovery.error);
        // Answers arrive as generic maps and lists after deserialization, so fields are read by
        // their JSON names.
        assertEquals("cluster-a", ((Map<?, ?>) ((List<?>) discovery.data).get(0)).get("name"));

        NutanixVmCustomization desktop = new NutanixVmCustomization();
        desktop.setVmId("desk-mqtt");
        RteResponse clone = call("t-clone", "xpe", "cloneVM", XpeTestSupport.template("pool-mqtt"), desktop);
        assertNull(clone.error);
        Map<?, ?> task = (Map<?, ?>) clone.data;
        // The task's errorMessage becomes the failure message if Prism's task did not succeed.
        assertEquals("SUCCEEDED", task.get("prismCentralTaskStatus"), String.valueOf(task.get("errorMessage")));
        assertNotNull(XpeTestSupport.find("vms", "name", "desk-mqtt"));
    }

    @Test
    void requestForAnUnknownMethodIsAnsweredWithAnError() throws Exception {
        RteResponse response = call("t-bad", "xpe", "formatDisk", "vm-1");
        assertNotNull(response.error);
        // The error message must name the unknown method, and it is shown in full if the check
        // fails.
        assertTrue(response.error.message.contains("formatDisk"), response.error.message);
    }
}
