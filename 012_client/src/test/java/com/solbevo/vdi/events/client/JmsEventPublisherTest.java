/*
 * Checks that an event raised through EventLogger reaches the event topic of this host on an
 * embedded broker. The system property set in startBroker names EmbeddedRouterServer as the router
 * server, and its router opens every topic connection on the embedded broker. The test subscribes
 * to "EventTopic" plus this host's suffix before it sends, then waits up to 10 s for the event.
 */
package com.solbevo.vdi.events.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.events.util.EventJMSUtil;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Properties;

import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TopicConnection;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.JMSRouter;
import net.calvero.modules.jms.JMSRouterServer;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Hosts;

/**
 * The client event logger publishes its events on the event topic of this server.
 */
class JmsEventPublisherTest {

    private static BrokerService broker;

    /** The message router: the embedded broker. */
    public static class EmbeddedRouterServer implements JMSRouterServer {
        /**
         * The router ignores both the username and the client ID, and each connection it opens
         * goes to the embedded broker.
         */
        @Override
        public JMSRouter getDefaultRouter(String username) {
            return new JMSRouter(new Properties(), "embedded") {
                @Override
                public TopicConnection createTopicConnection(String clientId) throws javax.jms.JMSException {
                    return new ActiveMQConnectionFactory("vm://hosts?create=false").createTopicConnection();
                }
            };
        }
    }

    @BeforeAll
    static void startBroker() throws Exception {
        broker = Hosts.startJms(0);
        // The router server is given by class name, which is why EmbeddedRouterServer is public
        // and static with an implicit no-argument constructor.
        System.setProperty(JMSCluster.ROUTER_SERVER_PROPERTY, EmbeddedRouterServer.class.getName());
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.stop();
    }

    @Test
    void loggedEventArrivesOnTheEventTopic() throws Exception {
        TopicConnection connection = new ActiveMQConnectionFactory("vm://hosts?create=false").createTopicConnection();
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Builds the suffix as EventTransmitter.createTopicSuffix does: from the canonical host
        // name, passed through formatTopicSuffix.
        String suffix = EventJMSUtil.formatTopicSuffix(InetAddress.getLocalHost().getCanonicalHostName());
        MessageConsumer events = session.createConsumer(session.createTopic("EventTopic" + suffix));

        // EventLogger.send logs publish failures instead of throwing, so a failed send shows up as
        // a null receive below, not as an exception here.
        new EventLogger().createAndSend(EventType.AGENT_STARTUP, Collections.singletonMap("MachineName", "desk1"));

        MapMessage event = (MapMessage) events.receive(10000);
        assertNotNull(event);
        assertEquals("desk1", event.getString("MachineName"));
        connection.close();
    }
}
