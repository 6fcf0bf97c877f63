/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a step run on a message context.
 */
package org.opensaml.messaging.handler;

import org.opensaml.messaging.context.MessageContext;

public interface MessageHandler {

    void invoke(MessageContext<?> messageContext) throws MessageHandlerException;
}
