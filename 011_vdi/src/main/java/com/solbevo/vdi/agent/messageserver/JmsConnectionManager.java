package com.solbevo.vdi.agent.messageserver;

import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicSession;

/**
 * Interface used to return information about the JMS connection manager.
 */
public interface JmsConnectionManager {
    /**
     * Request to create a topic session.
     *
     * @param transacted
     *            whether the session is to be transacted or not.
     * @param acknowledgeMode
     *            how messages are to be acknowledged.
     * @return the topic session if successful.
     * @throws JMSException
     *             in the case of a failure to create a JMS topic session.
     */
    TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException;

    /**
     * Get a map of JMS destinations.
     *
     * @return the map of destinations.
     */
    Map getDestinationMap();

    /**
     * Get a map used for encryption.
     *
     * @return the encryption map.
     */
    Map getEncryptionMap();

    /**
     * Get the thread pool manager instance maintained by this connection manager.
     *
     * @return the thread pool manager.
     */
    ThreadPoolManager getThreadPoolManager();

    /**
     * Notifies the manager that a reconnection to the message bus is required.
     */
    void needReconnect();

    /**
     * Retrieves whether the manager is currently in a reconnection state.
     *
     * @return true only if there are current reconnection attempts going on.
     */
    boolean isReconnecting();

    /**
     * Permits the retrieval of the currently active router.
     *
     * @return the active router.
     */
    String getActiveRouter();

    /**
     * Permits the retrieval of this manager's configuration instance.
     *
     * @return the manager configuration.
     */
    AgentJmsConfig getConfig();

    /**
     * Returns the agent's ID used for JMS traffic.
     *
     * @return the agent ID.
     */
    String getId();

    /**
     * Get the common message security handler for encryption.
     *
     * @return the security handler.
     */
    AgentMessageSecurityHandler getAgentMessageSecurityHandler();

    /**
     * Gets a JMS connection user subject to criteria.
     *
     * @param userClass
     *            the class type of the user the caller is looking for.
     * @return the matching user.
     */
    Object getJmsConnectionUser(Class userClass);

    /**
     * Gets a JMS connection users subject to criteria.
     *
     * @param userClass
     *            the class type of the user the caller is looking for.
     * @return the matching users.
     */
    List getJmsConnectionUsers(Class userClass);

    /**
     * Adds the required headers to an outgoing JMS message.
     *
     * @param message
     *            The JMS message.
     * @throws JMSException
     *             on failure of any JMS operation.
     */
    void addHeadersToOutgoingMessage(Message message) throws JMSException;
}
