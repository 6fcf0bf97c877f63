/*
 * Spring bean, created only when the rte.monitor.enabled property is set, that listens for client
 * events over MQTT and hands them to registered handlers. Once injection is done, postConstruct
 * subscribes once to the shared "events" topic of every edge and client. Each message's topic is
 * validated and its JSON payload is parsed into a map. The "event" entry is turned into an Event,
 * and every handler added through onEvent() is triggered with the edge ID, client ID, event and
 * remaining details.
 */
package com.solbevo.horizon.sg.common.rte.mqtt;

import com.google.gson.Gson;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.solbevo.horizon.sg.common.rte.util.Callbacks;
import com.solbevo.horizon.sg.common.rte.util.CallbacksSimple;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Slf4j
@ConditionalOnProperty("rte.monitor.enabled")
@Component
public class EventMonitor {

    @Autowired
    RteMqttClient mqttClient;

    private static final Gson gson = new Gson();

    private final CallbacksSimple<Handler> onEvent = new CallbacksSimple<>("events");

    @PostConstruct
    void postConstruct() {

        // Without a client config there is no consumer group, so init stops here and no
        // subscription is made, which means handlers are never called.
        if (mqttClient == null || mqttClient.config() == null) {

            log.error("EventMonitor skip init because mqtt client or config is null");
            return;

        }

        log.info("EventMonitor init - start");

        final String group = mqttClient.config().getConsumerGroup();
        // For group "g" this gives "$share/g/rte/e/+/c/+/events", so each message goes to one
        // member of the group and covers all edges and clients.
        final String topic = ClientTopic.any(group, "events");

        mqttClient.subscribe(topic, this::onEvents);

        log.info("EventMonitor init - success");

    }

    private void onEvents(Mqtt5Publish mqtt5Publish) {

        final String topic = mqtt5Publish.getTopic().toString();
        // Drops messages whose topic is not rte protocol with context "events"; require has
        // already logged the reason.
        final ClientTopic info = ClientTopic.require(topic, "events");
        if (info == null) {

            return;

        }

        final String text = new String(mqtt5Publish.getPayloadAsBytes(), StandardCharsets.UTF_8);
        // Gson maps the JSON object generically, so numeric values arrive in details as Double.
        final Map<String, Object> details = gson.fromJson(text, Map.class);
        log.info("onEvents: {}, {}", topic, details);

        // Removing "event" means handlers get only the other keys; its text must equal an Event
        // constant name exactly, or valueOf throws.
        final String eventText = (String) details.remove("event");
        final Event event = Event.valueOf(eventText);

        final String logInfo = String.format("%s/%s", info.edgeId, info.clientId);
        // The "edge/client" string is passed to trigger alongside the handler call, for example
        // "e1/c7".
        this.onEvent.trigger(h -> h.apply(info.edgeId, info.clientId, event, details), logInfo);

    }

    public Callbacks<Handler> onEvent() {

        return this.onEvent;

    }

    public interface Handler {

        void apply(String edgeId, String clientId, Event event, Map<String, Object> details);

    }

}
