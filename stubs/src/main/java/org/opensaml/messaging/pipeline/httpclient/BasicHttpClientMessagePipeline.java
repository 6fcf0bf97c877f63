/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a pipeline of the given encoder and decoder.
 */
package org.opensaml.messaging.pipeline.httpclient;

import org.opensaml.messaging.handler.MessageHandler;
import org.opensaml.saml.saml2.binding.decoding.impl.HttpClientResponseSOAP11Decoder;
import org.opensaml.saml.saml2.binding.encoding.impl.HttpClientRequestSOAP11Encoder;

/**
 * The library's pipeline also carries inbound and outbound transport handlers; this stub keeps
 * only the outbound payload handler, and it types the encoder and decoder as these concrete
 * classes.
 */
public class BasicHttpClientMessagePipeline implements HttpClientMessagePipeline {

    private final HttpClientRequestSOAP11Encoder encoder;
    private final HttpClientResponseSOAP11Decoder decoder;
    private MessageHandler outboundPayloadHandler;

    public BasicHttpClientMessagePipeline(HttpClientRequestSOAP11Encoder encoder, HttpClientResponseSOAP11Decoder decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    @Override
    public HttpClientRequestSOAP11Encoder getEncoder() {
        return encoder;
    }

    @Override
    public HttpClientResponseSOAP11Decoder getDecoder() {
        return decoder;
    }

    @Override
    public MessageHandler getOutboundPayloadHandler() {
        return outboundPayloadHandler;
    }

    public void setOutboundPayloadHandler(MessageHandler handler) {
        this.outboundPayloadHandler = handler;
    }
}
