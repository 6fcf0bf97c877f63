package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.messagesecurity.JMSUtil;
import com.solbevo.vdi.servercommon.messagesecurity.swiftmq.ThumbprintLdapUtil;

import java.util.List;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import standin.Hosts;

/**
 * The broker on the launcher's JMS bus (behind the licence step, as BrokerTestSupport starts it)
 * sends this server's router thumbprints, as the directory holds them, to the secure gateways on
 * their topic at its start.
 */
class ThumbprintBroadcastJobTest {

    @AfterAll
    static void release() throws Exception {
        BrokerTestSupport.release();
    }

    @Test
    void brokerBroadcastsRouterThumbprintsOnTheBus() throws Exception {
        BrokerTestSupport.directory(); // before the bus, whose swiftlet reads it as the bus starts
        BrokerService bus = Hosts.startJms(0);
        TopicConnection gateway = new ActiveMQConnectionFactory("vm://hosts?create=false").createTopicConnection();
        try {
            gateway.start();
            TopicSession session = gateway.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = session.createSubscriber(session.createTopic("IceTunnelTopic"),
                    "JMSType = 'ReconfigureThumbprints'", false);
            BrokerTestSupport.directory();
            Thumbprint router = Thumbprint.fromString("SHA_256=" + "ab:".repeat(31) + "cd");
            ThumbprintLdapUtil.updateRouterThumbprints(JMSUtil.COMPUTER_NAME, List.of(router));
            BrokerTestSupport.start();
            Message message = subscriber.receive(120_000);
            assertTrue(message instanceof MapMessage, String.valueOf(message));
            assertEquals("ReconfigureThumbprints", message.getStringProperty("Type"));
            assertEquals(router.toString(), ((MapMessage) message).getString("Thumbprints"));
        } finally {
            gateway.close();
            bus.stop();
        }
    }
}
