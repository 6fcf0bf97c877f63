package com.solbevo.vdi.agent.messageserver;

import javax.jms.JMSException;

/**
 * This is the required interface for JMS connection users. See {@link JmsConnectionManager} for an interface to manage JMS connection.
 */
public interface JmsConnectionUser {
    /**
     * Retrieves the ready state of a connection user. This is to determine if this user is ready to handle JMS traffic.
     *
     * @return true only if this connection is ready.
     */
    boolean isReady();

    /**
     * Retrieves the connection manager associated with this user.
     *
     * @return the connection manager.
     */
    JmsConnectionManager getManager();

    /**
     * Tells the connection user to complete all operations then cease processing.
     *
     * @throws JMSException
     *             if tearing down resources failed.
     * @throws IllegalStateException
     *             if invoked in an invalid state.
     */
    void finished() throws JMSException, IllegalStateException;

    /**
     * Controls the ready status of this connection user.
     *
     * @param state
     *            the ready state to be set.
     * @throws IllegalStateException
     *             if invoked in an invalid state.
     */
    void setReady(boolean state) throws IllegalStateException;

    /**
     * Used to request the creation of the JMS resources of this user.
     *
     * @throws JMSException
     *             if the setup failed.
     * @throws IllegalStateException
     *             if invoked in an invalid state.
     */
    void setup() throws JMSException, IllegalStateException;

    /**
     * Used to request the cleanup and disposal of the JMS resources of this user.
     *
     * @throws JMSException
     *             if the cleanup failed.
     * @throws IllegalStateException
     *             if invoked in an invalid state.
     */
    void teardown() throws JMSException, IllegalStateException;
}
