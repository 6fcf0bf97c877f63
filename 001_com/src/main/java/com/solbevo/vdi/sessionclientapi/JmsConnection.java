/*
 * Opens a publisher on the JMS topic topic/IceTunnelTopic from the shared cluster and tears it
 * down when the connection reports an error. The constructor does the setup with retries and
 * registers this object as the connection's exception listener, so any later JMSException goes to
 * onException and then invalidateJMS. The public fields expose the session, publisher and topic
 * configuration directly.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.logger.Logger;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;

public class JmsConnection implements ExceptionListener {

    public TopicSession tSession;
    public TopicPublisher publisher;

    static Logger log = Logger.getLogger(JmsConnection.class);

    public TopicConfig topicCfg;
    public JMSCluster jms;

    public JmsConnection() {
        log.debug("Constructing JmsConnection");
        // Five tries in all, with no pause between them: each failure decrements the count, and
        // after the fifth failure it reaches 0 and the loop ends without throwing, keeping
        // whatever fields were set.
        int connectionAttempts = 5;
        while (true) {
            try {
                setupJMS();
                break;
            } catch (Exception E) {
                log.debug("Unable to connect to JMS", E);

                if (--connectionAttempts == 0) {
                    break;
                }
            }
        }
    }

    @Override
    public void onException(JMSException theException) {
        log.debug("JMS failed - tearing down", theException);
        invalidateJMS();
    }

    private void setupJMS() throws Exception {
        /*
         Get the basic JMS Session and Publisher
         */
        try {
            jms = JMSCluster.getInstance();
            topicCfg = jms.getTopicConfig("topic/IceTunnelTopic");
            topicCfg.connection.setExceptionListener(this);
            topicCfg.connection.start();
            log.debug("Connected to JMS Router: " + topicCfg.getRouterId());
            // create my session and publisher
            tSession = topicCfg.connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            publisher = tSession.createPublisher(topicCfg.topic);
        } catch (Exception E) {
            // Hands back the topic configuration only when both lookups succeeded, then rethrows
            // so the constructor counts the failure.
            if ((jms != null) && (topicCfg != null)) {
                jms.invalTopicConfig(topicCfg);
            }
            throw E;
        }
        log.debug("JMS Initialised");
    }

    public void invalidateJMS() {
        // Each step has its own try block, so a null field or a failing close cannot skip the
        // remaining steps.
        try {
            topicCfg.connection.setExceptionListener(null);
        } catch (Exception IGNORE) {
        }

        try {
            topicCfg.connection.stop();
        } catch (Exception IGNORE) {
        }

        try {
            publisher.close();
        } catch (Exception IGNORE) {
        }
        try {
            tSession.close();
        } catch (Exception IGNORE) {
        }
        try {
            jms.invalTopicConfig(topicCfg);
        } catch (Exception IGNORE) {
        }
    }

}
