package com.solbevo.vdi.agent.messageserver;

/**
 * Class used for instrumentation of JMS metrics.
 */
public class JmsMetrics {
    /** Current state of JMS subsystem. */
    public enum JmsState {
        /**
         * toString is not overridden, so getStateAsString returns these constant names, e.g.
         * "JMS_STATE_CONNECTED".
         */
        JMS_STATE_STARTING, JMS_STATE_PAIRING, JMS_STATE_CONNECTING, JMS_STATE_CONNECTED, JMS_STATE_NOT_CONNECTED, JMS_STATE_STOPPING, JMS_STATE_REQUEST_IDENTITY
    }

    /** Current state. */
    private JmsState state;
    /** Number of pending messages to be processed (received from JMS and not executed). */
    private int incomingQueueSize;
    /** Number of pending messages to be sent to the JMS broker. */
    private int outgoingQueueSize;

    /**
     * Default constructor.
     */
    public JmsMetrics() {
        // A new instance reports STARTING with both queue sizes at zero until a caller sets them.
        state = JmsState.JMS_STATE_STARTING;
        incomingQueueSize = 0;
        outgoingQueueSize = 0;
    }
    /**
     * @return the state
     */
    public JmsState getState() {
        return this.state;
    }
    /**
     * @return the state as a string.
     */
    public String getStateAsString() {
        // A null state set through setState makes this call throw NullPointerException.
        return state.toString();
    }

    /**
     * @param aState
     *            the state to set
     */
    public void setState(JmsState aState) {
        // The state is stored as given with no transition checks; any state may follow any other.
        this.state = aState;
    }

    /**
     * @return the incomingQueueSize
     */
    public int getIncomingQueueSize() {
        return incomingQueueSize;
    }
    /**
     * @param aIncomingQueueSize
     *            the incomingQueueSize to set
     */
    public void setIncomingQueueSize(int aIncomingQueueSize) {
        // The size is stored as given with no range check and is not tied to any live queue.
        this.incomingQueueSize = aIncomingQueueSize;
    }
    /**
     * @return the outgoingQueueSize
     */
    public int getOutgoingQueueSize() {
        return outgoingQueueSize;
    }
    /**
     * @param aOutgoingQueueSize
     *            the outgoingQueueSize to set
     */
    public void setOutgoingQueueSize(int aOutgoingQueueSize) {
        this.outgoingQueueSize = aOutgoingQueueSize;
    }
}
