/*
 * Stand-in for OpenSAML 4 (not on Maven Central): puts the outbound SAML message into a SOAP 1.1
 * envelope and makes the HTTP POST request that carries it.
 */
package org.opensaml.saml.saml2.binding.encoding.impl;

import java.nio.charset.StandardCharsets;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.soap.soap11.Body;
import org.opensaml.soap.soap11.Envelope;

public class HttpClientRequestSOAP11Encoder {

    /**
     * The library's encoder reads the endpoint from the message context's SAML endpoint subcontext
     * and runs through setMessageContext, initialize and encode; this stub takes the endpoint as
     * an argument and returns the request.
     */
    public HttpUriRequest encode(MessageContext<?> messageContext, String endpoint) throws MessageEncodingException {
        Object message = messageContext.getMessage();
        if (!(message instanceof XMLObject xml)) {
            throw new MessageEncodingException("No XML message to encode");
        }
        try {
            Envelope env = (Envelope) XMLObjectSupport.buildXMLObject(Envelope.DEFAULT_ELEMENT_NAME);
            Body body = (Body) XMLObjectSupport.buildXMLObject(Body.DEFAULT_ELEMENT_NAME);
            if (xml.getParent() != null) {
                xml.getParent().getXMLContent().getChildren().remove(xml);
                xml.setParent(null);
            }
            body.getUnknownXMLObjects().add(xml);
            env.setBody(body);
            String soap = SerializeSupport.nodeToString(XMLObjectSupport.marshall(env));
            HttpPost post = new HttpPost(endpoint);
            post.setHeader("SOAPAction", "http://www.oasis-open.org/committees/security");
            post.setEntity(new StringEntity(soap, ContentType.create("text/xml", StandardCharsets.UTF_8)));
            return post;
        } catch (Exception e) {
            throw new MessageEncodingException("Could not encode SOAP request: " + e.getMessage(), e);
        }
    }
}
