/*
 * Stand-in for OpenSAML 4 (not on Maven Central): sends the outbound message of an exchange as a
 * SOAP request over HTTP and stores the decoded answer as its inbound message.
 */
package org.opensaml.soap.client.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.opensaml.messaging.context.InOutOperationContext;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.pipeline.httpclient.HttpClientMessagePipeline;
import org.opensaml.soap.common.SOAPException;

public abstract class AbstractPipelineHttpSOAPClient {

    private HttpClient httpClient;

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    protected abstract HttpClientMessagePipeline newPipeline() throws SOAPException;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void send(String endpoint, InOutOperationContext operationContext) throws SOAPException, SecurityException {
        if (httpClient == null) {
            throw new SOAPException("No HTTP client set");
        }
        MessageContext<?> outbound = operationContext.getOutboundMessageContext();
        if (outbound == null || outbound.getMessage() == null) {
            throw new SOAPException("No outbound message to send");
        }
        HttpClientMessagePipeline pipeline = newPipeline();
        HttpResponse response = null;
        try {
            if (pipeline.getOutboundPayloadHandler() != null) {
                pipeline.getOutboundPayloadHandler().invoke(outbound);
            }
            HttpUriRequest request = pipeline.getEncoder().encode(outbound, endpoint);
            response = httpClient.execute(request);
            // The decoded answer passes through no inbound handler here, unlike OpenSAML's client,
            // which invokes the pipeline's inbound handler after decoding.
            MessageContext inbound = pipeline.getDecoder().decode(response);
            operationContext.setInboundMessageContext(inbound);
        } catch (Exception e) {
            throw new SOAPException("SOAP exchange with " + endpoint + " failed: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }
}
