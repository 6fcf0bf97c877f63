package net.calvero.modules.jms;

import com.solbevo.vdi.logger.Logger;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;

/**
 * A topic with the connection to the router it is reached through.
 */
public class TopicConfig {

    private static final Logger log = Logger.getLogger(TopicConfig.class);

    /** The connection to the router; not started when made. */
    public final TopicConnection connection;
    /** The topic. */
    public final Topic topic;
    /** Name of the topic as asked for, e.g. "topic/EventTopic". */
    public final String topicName;
    private final JMSRouter router;

    TopicConfig(String topicName, JMSRouter router, String clientId) throws JMSException {
        this.topicName = topicName;
        this.router = router;
        this.connection = router.createTopicConnection(clientId);
        this.topic = router.createTopic(topicName);
    }

    public TopicConnection getConnection() {
        return connection;
    }

    public Topic getTopic() {
        return topic;
    }

    /**
     * @return the name of the router the connection goes to
     */
    public String getRouterId() {
        return router.getName();
    }

    public boolean usingSSL() {
        return router.usingSSL();
    }

    /**
     * Closes the connection; a failure is only logged.
     */
    public void close() {
        try {
            connection.close();
        } catch (JMSException e) {
            log.debug("Failed to close JMS connection for " + topicName, e);
        }
    }

    @Override
    public String toString() {
        return topicName + " via " + router;
    }
}
