/*
 * Stand-in for OpenSAML 4 (not on Maven Central): reads the SAML message out of the SOAP 1.1
 * envelope of an HTTP response.
 */
package org.opensaml.saml.saml2.binding.decoding.impl;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.decoder.MessageDecodingException;
import org.opensaml.soap.soap11.Envelope;

public class HttpClientResponseSOAP11Decoder {

    public MessageContext<XMLObject> decode(HttpResponse response) throws MessageDecodingException {
        // The status only feeds error messages here, whereas the library's decoder rejects
        // statuses other than 200 and 500, and it takes the response through setHttpResponse and a
        // no-argument decode.
        int status = response.getStatusLine().getStatusCode();
        try (InputStream in = response.getEntity() == null ? null : response.getEntity().getContent()) {
            if (in == null) {
                throw new MessageDecodingException("HTTP " + status + " response has no body");
            }
            XMLObject root = XMLObjectSupport.unmarshallFromInputStream(null, in);
            if (!(root instanceof Envelope env) || env.getBody() == null || env.getBody().getUnknownXMLObjects().isEmpty()) {
                throw new MessageDecodingException("HTTP " + status + " response is not a SOAP 1.1 envelope with a body");
            }
            XMLObject message = env.getBody().getUnknownXMLObjects().get(0);
            if ("Fault".equals(message.getElementQName().getLocalPart())) {
                throw new MessageDecodingException("SOAP fault: " + XMLObjectSupport.textOf(message.xmlChild(XMLObject.class)));
            }
            MessageContext<XMLObject> ctx = new MessageContext<>();
            ctx.setMessage(message);
            return ctx;
        } catch (MessageDecodingException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageDecodingException("Could not decode SOAP response: " + e.getMessage(), e);
        }
    }
}
