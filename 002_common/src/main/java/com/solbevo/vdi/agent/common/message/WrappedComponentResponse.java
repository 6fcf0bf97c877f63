package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.messageserver.ComponentResponse;

import javax.jms.TextMessage;

/**
 * Exposes the message population of ComponentResponse as a public method.
 */
public class WrappedComponentResponse extends ComponentResponse {
    /**
     * Any exception from the superclass call reaches the caller unchanged.
     */
    public void populateMessage(TextMessage textMessage) throws Exception {
        super.populate(textMessage);
    }
}
