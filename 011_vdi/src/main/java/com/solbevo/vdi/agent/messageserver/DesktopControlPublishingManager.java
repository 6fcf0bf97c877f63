/*
 * Publishes component responses on the "desktopcontrol" topic and adjusts each message the parent
 * class builds before it is sent. createMessage takes the parent's TextMessage and sets its JMS
 * type from the response and from the message's name or body. For startup, resume or asynchronous
 * messages it may also attach the agent's public encryption key, taken from the manager's security
 * handler.
 */
package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * A manager to publish messages on the desktopcontrol topic.
 */
public class DesktopControlPublishingManager extends AbstractTopicPublishingManager {
    /**
     * Standard logger.
     */
    private static final Logger logger = Logger.getLogger(DesktopControlPublishingManager.class);

    /** Standard constructor.
     *
     * @param manager A JMS connection manager.
     */
    public DesktopControlPublishingManager(JmsConnectionManager manager) {
        super(manager);
    }

    /**
     * Gets the topic name.
     */
    @Override
    public String getTopicName() {
        return "desktopcontrol";
    }

    /**
     * Creates the message. {@inheritDoc}
     */
    @Override
    protected final TextMessage createMessage(ComponentResponse response) throws JMSException {
        TextMessage textMessage = super.createMessage(response);

        // The name is compared with equals on string constants, so a null or empty name matches
        // neither of the name cases.
        String messageName = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(textMessage, "MESSAGE_NAME");
        String messageBody = textMessage.getText();

        // The type is chosen by priority. An async response becomes ASYNCNOTIFICATION even when
        // its body is a state word such as "STARTUP". The two name checks come next, then the
        // fixed set of state bodies, and anything else becomes NOTIFICATION2.
        if (response.isAsync())
        {
            textMessage.setJMSType("ASYNCNOTIFICATION");
        }
        else if ("LookupAccountInfo".equals(messageName))
        {
            textMessage.setJMSType("LOOKUP_ACCOUNT_NOTIFICATION_TYPE");
        }
        else if ("DaasCollector".equals(messageName))
        {
            textMessage.setJMSType("COLLECTOR_NOTIFICATION_TYPE");
        }
        else if ("CONNECTED".equals(messageBody) ||
                "DISCONNECTED".equals(messageBody) ||
                "ENDED".equals(messageBody) ||
                "RECONFIGUREDONE".equals(messageBody) ||
                "RECONNECTED".equals(messageBody) ||
                "RESUME".equals(messageBody) ||
                "STARTUP".equals(messageBody) ||
                "SHUTDOWN".equals(messageBody) ||
                "SUSPEND".equals(messageBody))
        {
            textMessage.setJMSType("NOTIFICATION");
        }
        else
        {
            textMessage.setJMSType("NOTIFICATION2");
        }

        // The key is added only when signing is enabled and the body is STARTUP or RESUME or the
        // response is async; all other notifications go out without it.
        if (shouldSign() && ("STARTUP".equals(messageBody) ||
                             "RESUME".equals(messageBody) ||
                             response.isAsync())) {
            try {
                AgentMessageSecurityHandler messageSecurityHandler = getManager().getAgentMessageSecurityHandler();
                JMSMessageSecurity.addPublicEncryptionKey(textMessage,
                        messageSecurityHandler.getKeyStore()
                );
            }
            catch (MessageSecurityException mse) {
                // The message is still sent without the key.
                logger.warn("Unable to include public encryption key in message: " + mse.getMessage());
            }
        }

        return textMessage;
    }
}
