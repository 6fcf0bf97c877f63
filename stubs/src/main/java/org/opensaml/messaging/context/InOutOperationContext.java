/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a request/response exchange: the outbound
 * message context and, once received, the inbound one.
 */
package org.opensaml.messaging.context;

public class InOutOperationContext<InboundMessageType, OutboundMessageType> extends BaseContext {

    private MessageContext<InboundMessageType> inboundMessageContext;
    private MessageContext<OutboundMessageType> outboundMessageContext;

    public InOutOperationContext(MessageContext<InboundMessageType> inbound, MessageContext<OutboundMessageType> outbound) {
        this.inboundMessageContext = inbound;
        this.outboundMessageContext = outbound;
    }

    public MessageContext<InboundMessageType> getInboundMessageContext() {
        return inboundMessageContext;
    }

    public void setInboundMessageContext(MessageContext<InboundMessageType> inbound) {
        this.inboundMessageContext = inbound;
    }

    public MessageContext<OutboundMessageType> getOutboundMessageContext() {
        return outboundMessageContext;
    }

    public void setOutboundMessageContext(MessageContext<OutboundMessageType> outbound) {
        this.outboundMessageContext = outbound;
    }
}
