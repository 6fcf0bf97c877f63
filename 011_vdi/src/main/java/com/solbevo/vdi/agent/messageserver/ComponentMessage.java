package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.logger.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * A request received from a broker over JMS, as handed to the agent's message handler.
 */
public class ComponentMessage {

    private static final Logger logger = Logger.getLogger(ComponentMessage.class);

    /** Property carrying the wrapped key of the request's sensitive data. */
    public static final String DATA_ENCRYPTION_KEY_PROPERTY = "_MS_SENSITIVE_PEK";

    private final Message message;

    public ComponentMessage(Message message) {
        this.message = message;
    }

    /**
     * The text of the request, or null if it is not a text message.
     */
    public String getMessageText() throws JMSException {
        return message instanceof TextMessage ? ((TextMessage) message).getText() : null;
    }

    /**
     * A string property of the request, or null if it is missing or unreadable.
     */
    public String getStringProperty(String name) {
        try {
            return message.getStringProperty(name);
        } catch (JMSException e) {
            logger.debug("Unable to read property " + name + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The JMS message id, which replies quote.
     */
    public String getJMSMessageId() throws JMSException {
        return message.getJMSMessageID();
    }

    /**
     * The wrapped key of the request's sensitive data, or null if it has none.
     */
    public String getMessageDataEncryptionKey() {
        return getStringProperty(DATA_ENCRYPTION_KEY_PROPERTY);
    }

    public Message getMessage() {
        return message;
    }
}
