package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.logger.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * A message the agent sends over JMS: a reply to a request (messageId is the request's JMS id)
 * or a notification (messageId names the topic, null for "desktopcontrol").
 */
public class ComponentResponse {

    private static final Logger logger = Logger.getLogger(ComponentResponse.class);

    /** The JMS id of the request answered, or the topic of a notification. */
    public String messageId;

    /** The topic this message is bound for, or null for whichever topic publishes it. */
    public String destination;

    private String messageText;
    private boolean textOnlyInTrace;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private boolean async;
    private volatile boolean queued;

    public void setReplyToJMSMsgId(String jmsMessageId) {
        this.messageId = jmsMessageId;
    }

    public void setMessageText(String text) {
        this.messageText = text;
        this.textOnlyInTrace = false;
    }

    /**
     * Sets text that holds sensitive data: it is logged only at trace level.
     */
    public void setMessageTextInTraceMode(String text) {
        this.messageText = text;
        this.textOnlyInTrace = true;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setStringProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * Marks this message as an asynchronous session notification.
     */
    public void setAsync() {
        async = true;
    }

    public boolean isAsync() {
        return async;
    }

    public void setQueued(boolean queued) {
        this.queued = queued;
    }

    public boolean isQueued() {
        return queued;
    }

    /**
     * Writes the text and properties into the JMS message.
     */
    protected void populate(TextMessage message) throws JMSException {
        message.setText(messageText);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            message.setStringProperty(property.getKey(), property.getValue());
        }
    }

    /**
     * Writes this reply into the JMS message to be sent through the manager.
     */
    void writeToMessage(TextMessage message, JmsConnectionManager manager) throws JMSException {
        populate(message);
        if (logger.isTraceEnabled()) {
            logger.trace("Reply to " + messageId + " via " + manager.getId() + ": " + messageText);
        }
    }

    @Override
    public String toString() {
        String text = textOnlyInTrace && !logger.isTraceEnabled() ? "(hidden)" : messageText;
        return "ComponentResponse[messageId=" + messageId + ", properties=" + properties + ", text=" + text + "]";
    }
}
