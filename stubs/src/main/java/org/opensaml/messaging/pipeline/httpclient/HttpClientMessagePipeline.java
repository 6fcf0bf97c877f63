/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the encoder, decoder and handlers of an HTTP
 * client exchange.
 */
package org.opensaml.messaging.pipeline.httpclient;

import org.opensaml.messaging.handler.MessageHandler;
import org.opensaml.saml.saml2.binding.decoding.impl.HttpClientResponseSOAP11Decoder;
import org.opensaml.saml.saml2.binding.encoding.impl.HttpClientRequestSOAP11Encoder;

public interface HttpClientMessagePipeline {

    HttpClientRequestSOAP11Encoder getEncoder();

    HttpClientResponseSOAP11Decoder getDecoder();

    /**
     * @return the handler run on the outbound message before it is encoded, or null
     */
    MessageHandler getOutboundPayloadHandler();
}
