/*
 * Checks that a response whose publish fails once is published on the next run of the responder's
 * task. Dynamic proxies stand in for the connection manager, session and publisher, and the
 * publisher throws only on its first call. The pool is shut down so nothing runs on its own, and
 * the test calls executeTask twice by hand.
 */
package com.solbevo.vdi.agent.messageserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.jupiter.api.Test;

class TopicMessageResponderTest {

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** A publish that fails once, as on a broker hiccup, is sent when the requeued response runs again. */
    @Test
    void responseRequeuedAfterAFailedPublishIsSent() throws Exception {
        Map<Object, Object> destinations = new HashMap<>();
        destinations.put("ID:1", new ActiveMQTopic("reply"));
        List<TextMessage> published = new ArrayList<>();
        TopicPublisher publisher = fake(TopicPublisher.class, (p, m, a) -> {
            // a[1] is the message, so only publish overloads that take the topic first are
            // recorded; every call is recorded, and only the first throws.
            if (m.getName().equals("publish") && published.add((TextMessage) a[1]) && published.size() == 1) {
                throw new JMSException("broker busy");
            }
            return null;
        });
        TopicSession session = fake(TopicSession.class, (p, m, a) -> m.getName().equals("createPublisher") ? publisher
                : m.getName().equals("createTextMessage") ? new ActiveMQTextMessage() : null);
        ThreadPoolManager pool = new ThreadPoolManager("test", 1);
        pool.shutdown(); // the task is run by hand below
        JmsConnectionManager manager = fake(JmsConnectionManager.class, (p, m, a) -> {
            switch (m.getName()) {
                case "createTopicSession": return session;
                // The reply destination is keyed by the request's message ID; the final assertion
                // expects this entry to be gone after the successful send.
                case "getDestinationMap": return destinations;
                case "getEncryptionMap": return new HashMap<>();
                case "getThreadPoolManager": return pool;
                case "getId": return "1";
                // isReconnecting returns a primitive boolean, so it needs a non-null answer here.
                case "isReconnecting": return true;
                default: return null;
            }
        });
        TopicMessageResponder responder = new TopicMessageResponder(manager) {
            // With encryption off, the published text can be compared as is.
            protected boolean isEncryptionEnabled() {
                return false;
            }
        };
        responder.setup();
        responder.setReady(true);
        ComponentResponse response = new ComponentResponse();
        response.setReplyToJMSMsgId("ID:1");
        response.setMessageText("<TERMINALRESPONSE/>");
        responder.putMessage(response);

        // The first run lets the JMSException escape; the second publishes the requeued response.
        assertThrows(JMSException.class, responder::executeTask);
        responder.executeTask();
        assertEquals(2, published.size());
        assertEquals("<TERMINALRESPONSE/>", published.get(1).getText());
        assertTrue(destinations.isEmpty());
    }
}
