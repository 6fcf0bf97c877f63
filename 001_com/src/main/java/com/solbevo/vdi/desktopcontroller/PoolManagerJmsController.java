package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * Class PoolManagerJmsController to manage JMS get send and delete messages
 */
final class PoolManagerJmsController {
    /**
     * The flag starts as NOT_SET, so setupJmsConnection picks the desktopcontrol topic until the
     * flag is set to SUPPORTED.
     */
    static Logger log = Logger.getLogger(PoolManagerJmsController.class);

    private static final String JMS_TOPIC_NAME_HA_CONTROL = "hacontrol";
    private static final String JMS_TOPIC_NAME_DESKTOP_CONTROL = "desktopcontrol";

    // Caches reference to active connecting connection
    private volatile JmsConnection jmsActiveConnection;

    // Caches all JMS connections so that older connections can be drained
    // of their remaining messages before being torn down
    private volatile Map<String, JmsConnection> jmsConnections = new HashMap<>();

    private volatile ADAMCommonConfigManager.HAControlSupport allNodesSupportsHaControlJms =
            ADAMCommonConfigManager.HAControlSupport.NOT_SET;

    /**
     * Sets a private member to active connection
     *
     * @param connection
     */
    private void setActiveJMSConnection(JmsConnection connection) {
        jmsActiveConnection = connection;
    }

    /**
     * Getter
     *
     * @return AllNodesSupportsHaControlJms
     */
    public ADAMCommonConfigManager.HAControlSupport getAllNodesSupportsHaControlJms() {
        return allNodesSupportsHaControlJms;
    }

    /**
     * This method is used to set the flag to know the status of HA control support
     *
     * @param value -- Status to be set
     */
    public void setAllNodesSupportsHaControlJms(ADAMCommonConfigManager.HAControlSupport value) {
        log.debug("Setting all nodes hacontrol status to {}", value.toString());
        allNodesSupportsHaControlJms = value;
    }

    /**
     * Sets up JMS connection to topic e.g. hacontrol, desktopcontrol
     *
     * @throws Exception
     */
    synchronized void setupJmsConnection() throws Exception {
        String topicName;

        // Only SUPPORTED selects hacontrol. NOT_SET and every other value fall back to
        // desktopcontrol.
        if (allNodesSupportsHaControlJms == ADAMCommonConfigManager.HAControlSupport.SUPPORTED) {
            topicName = JMS_TOPIC_NAME_HA_CONTROL;
        } else {
            topicName = JMS_TOPIC_NAME_DESKTOP_CONTROL;
        }

        // A cached connection for the topic is reused rather than opened twice. A previous topic's
        // connection stays in the map so getMessage can drain it.
        JmsConnection connection = jmsConnections.get(topicName);
        if (connection == null) {
            connection = new JmsConnection(topicName);
            // setupJms runs before the put. If it throws, nothing is cached and the active
            // connection stays as it was.
            connection.setupJms();
            jmsConnections.put(topicName, connection);
        }

        setActiveJMSConnection(connection);
    }

    /**
     * Tears down all cached JMS connections
     *
     * @return true if connection is torn down
     */
    protected synchronized boolean teardownAllJmsConnections() {
        boolean result = false;
        // Removing through the iterator drops entries while walking the map. The result is true
        // only if the map held at least one entry, so an empty map gives false.
        Iterator<Map.Entry<String, JmsConnection>> iterator = jmsConnections.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, JmsConnection> con = iterator.next();
            // A null value is removed without a teardown call. jmsActiveConnection is not cleared
            // here, so a later setupJmsConnection builds a new connection because the map is
            // empty.
            if (con.getValue() != null) {
                con.getValue().teardownJms();
                log.debug("Torn JMS connection topic {}", con.getKey());
            }

            iterator.remove();
            result = true;
        }

        return result;
    }

    /**
     * Refreshes the active JMS connection
     *
     * @return boolean on success/failure
     */
    protected synchronized boolean refreshJMSConnection() {
        try {
            log.debug("Refresh HaControl JMS connection");
            setupJmsConnection();
            return true;
        } catch (Exception e) {
            // The exception is logged with the HA-control flag value and swallowed, so callers
            // only see false.
            log.error("Failed to configure JMS topic {}", getAllNodesSupportsHaControlJms(), e);
        }

        return false;
    }

    /**
     * Gets messages from all connections except for the active connection
     * Removes an old connection if not has any messages
     * Gets messages from active connection if there are no messages on the old connections
     */
    protected Message getMessage() throws JMSException {
        Message result = null;

        // Check if there are any messages from old connections
        synchronized (this) {
        if (jmsConnections.size() > 1) {
            Iterator<Map.Entry<String, JmsConnection>> iterator =  jmsConnections.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, JmsConnection> con = iterator.next();
                // Old connections are drained first, each without waiting, so their leftover
                // messages come before the active topic's. An empty old connection is torn down
                // and removed, and the next one is checked.
                if (con.getKey() != jmsActiveConnection.getTopicName()) {
                    // Read the next available message without waiting
                    result = con.getValue().getMessageNoWait();

                    // Remove the connection if no messages
                    if (result == null) {
                        log.debug("All the messages read from the older JMS connection and tearing the JMS:{}", con.getKey());
                        con.getValue().teardownJms();
                        iterator.remove();
                    } else {
                        return result;
                    }
                }
            }
        }
        }

        // Check if there are any messages on current connection
        return jmsActiveConnection.getMessage(5000);
    }

    /**
     * Publishes a message on an active connection
     *
     * @param msg
     */
    protected void publish(Message msg) throws JMSException {
        // This and the create and isAlive methods need a prior successful setupJmsConnection.
        // Until then jmsActiveConnection is null and the call throws NullPointerException.
        jmsActiveConnection.publish(msg);
    }

    /**
     * Creates a text message on an active connection
     *
     * @return TextMessage
     */
    protected TextMessage createTextMessage() throws JMSException {
        return jmsActiveConnection.createTextMessage();
    }

    /**
     * Creates a Map message on an active connection
     *
     * @return  MapMessage
     */
    protected MapMessage createMapMessage() throws JMSException {
        return jmsActiveConnection.createMapMessage();
    }

    /**
     * Checks if the active connection is alive
     *
     * @return boolean
     */
    public boolean isJMSConnectionAlive() {
        return jmsActiveConnection.isAlive();
    }
}
