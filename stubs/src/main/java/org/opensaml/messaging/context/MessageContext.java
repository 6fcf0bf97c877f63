/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a message with its subcontexts.
 */
package org.opensaml.messaging.context;

public class MessageContext<MessageType> extends BaseContext {

    private MessageType message;

    public MessageType getMessage() {
        return message;
    }

    public void setMessage(MessageType message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "MessageContext[" + message + "]";
    }
}
