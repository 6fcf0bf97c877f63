package com.solbevo.horizon.sg.common.rte.mqtt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Class describes the structure and navigation of RTE topics, which identify
 * client shared subscriptions. Topics are of the form:
 * "rte/e/&lt;edge-id&gt;/c/&lt;client-id&gt;/&lt;context&gt;"
 * or
 * "rts/e/&lt;edge-id&gt;/c/&lt;client-id&gt;/&lt;context&gt;"
 * and wildcard topics for consumer groups have the form:
 * "$share/&lt;group&gt;/rte/e/+/c/+/&lt;context&gt;"
 * where `&lt;edge-id&gt;` and `&lt;client-id&gt;` identify the client being
 * addressed (which typically corresponds to an MQTT Client ID) and `&lt;context&gt;`
 * identifies the purpose of the topic (e.g. "control").
 */
@Slf4j
@RequiredArgsConstructor
public class ClientTopic {

    public final String protocol, edgeId, clientId, context;

    /**
     * Groups: 1 protocol, 2 edge id, 3 client id, 4 context. Edge and client ids cannot contain
     * '/', but the context may.
     */
    private static final Pattern PATTERN = Pattern.compile("^(rte|rts)/e/([^/]+)/c/([^/]+)/(.*)$");

    /**
     * Logs and returns null when the topic does not match, so callers must check for null.
     */
    public static ClientTopic parse(String topic) {

        final Matcher m = PATTERN.matcher(topic);
        if (!m.matches()) {

            log.error("The topic is not a ClientTopic: {}", topic);
            return null;

        }

        return new ClientTopic(m.group(1), m.group(2), m.group(3), m.group(4));

    }

    /**
     * Accepts only the rte protocol with exactly the given context; rts topics are rejected.
     * Returns null on any mismatch.
     */
    public static ClientTopic require(String topic, String context) {

        final ClientTopic t = parse(topic);

        if (t == null) {

            return null;

        }

        if (!t.protocol.equals("rte")) {

            log.error("Unexpected topic protocol. Expect={}, topic={}", "rte", topic);
            return null;

        }

        if (!t.context.equals(context)) {

            log.error("Unexpected topic context. Expect={}, topic={}", context, topic);
            return null;

        }

        return t;

    }

    @Override
    public String toString() {

        // Always rendered with the rte prefix, so a parsed rts topic does not round-trip.
        return of(edgeId, clientId, context);

    }

    public static String of(String edgeId, String clientId, String context) {

        return String.format("rte/e/%s/c/%s/%s", edgeId, clientId, context);

    }

    /**
     * Shared-subscription filter where '+' matches any single edge id and client id level;
     * subscribers in the same group share the messages.
     */
    public static String any(String group, String context) {

        return String.format("$share/%s/rte/e/+/c/+/%s", group, context);

    }

}
