package com.solbevo.vdi.events.client;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.util.EventJMSUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;

/**
 * Sends events to the event topics: "topic/EventTopic" for every event and
 * "topic/ReliableEventTopic" (persistent delivery) for the reliable ones, each with the suffix of
 * this server. Connects on first use ({@link #init()}) and again after a failure.
 */
abstract class EventTransmitter {

    static final String STANDARD_TOPIC = "topic/EventTopic";
    static final String RELIABLE_TOPIC = "topic/ReliableEventTopic";

    protected final Logger log = Logger.getLogger(getClass());
    protected volatile boolean inited;

    private TopicConfig standardConfig;
    private TopicSession standardSession;
    private TopicPublisher standardPublisher;
    private TopicConfig reliableConfig;
    private TopicSession reliableSession;
    private TopicPublisher reliablePublisher;

    /**
     * @return the connection to the named topic
     */
    protected abstract TopicConfig getTopicConfig(JMSCluster cluster, String topicName, String initiator,
                                                  String subscriber, boolean persistent) throws Exception;

    /**
     * Connects the publishers; sets {@link #inited} when both run.
     */
    protected abstract void init();

    /**
     * @return the topic suffix of this server: its host name as {@link EventJMSUtil#formatTopicSuffix}
     *         makes it
     */
    protected String createTopicSuffix(JMSCluster cluster) {
        String host;
        try {
            host = java.net.InetAddress.getLocalHost().getCanonicalHostName();
        } catch (java.net.UnknownHostException e) {
            host = null;
        }
        return EventJMSUtil.formatTopicSuffix(host);
    }

    protected synchronized void init_standard(JMSCluster cluster, String topicSuffix, String initiator,
                                              String subscriber, boolean persistent) throws Exception {
        standardConfig = getTopicConfig(cluster, STANDARD_TOPIC + topicSuffix, initiator, subscriber, persistent);
        standardConfig.connection.start();
        standardSession = standardConfig.connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        standardPublisher = standardSession.createPublisher(standardConfig.topic);
    }

    protected synchronized void init_reliable(JMSCluster cluster, String topicSuffix, String initiator,
                                              String subscriber, boolean persistent) throws Exception {
        reliableConfig = getTopicConfig(cluster, RELIABLE_TOPIC + topicSuffix, initiator, subscriber, persistent);
        reliableConfig.connection.start();
        reliableSession = reliableConfig.connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        reliablePublisher = reliableSession.createPublisher(reliableConfig.topic);
    }

    /**
     * Publishes the event; a reliable one goes to the reliable topic with persistent delivery.
     *
     * @return true when it was handed to the router
     */
    synchronized boolean transmit(Event event) {
        if (!inited) {
            init();
            if (!inited) {
                return false;
            }
        }
        boolean reliable = event.isReliable();
        TopicSession session = reliable ? reliableSession : standardSession;
        TopicPublisher publisher = reliable ? reliablePublisher : standardPublisher;
        try {
            MapMessage message = EventJMSUtil.writeToJMSMessage(event, session.createMapMessage());
            // Event receivers accept signed events only; a process without message security
            // publishes them unsigned.
            if (JMSMessageSecurity.getHandler() != null) {
                JMSMessageSecurity.signWithDefaultHandler(message);
            }
            publisher.publish(message, reliable ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT, 4, 0L);
            return true;
        } catch (JMSException e) {
            log.warn("Failed to publish event, reconnecting on the next: " + e.getMessage());
            reset();
            return false;
        }
    }

    private void reset() {
        inited = false;
        if (standardConfig != null) {
            standardConfig.close();
        }
        if (reliableConfig != null) {
            reliableConfig.close();
        }
        standardConfig = reliableConfig = null;
        standardSession = reliableSession = null;
        standardPublisher = reliablePublisher = null;
    }
}
