package com.solbevo.vdi.common.saml;

import com.solbevo.vdi.logger.Logger;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.http.impl.client.CloseableHttpClient;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.messaging.context.InOutOperationContext;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.pipeline.httpclient.BasicHttpClientMessagePipeline;
import org.opensaml.messaging.pipeline.httpclient.HttpClientMessagePipeline;
import org.opensaml.saml.common.binding.security.impl.SAMLOutboundProtocolMessageSigningHandler;
import org.opensaml.saml.saml2.binding.decoding.impl.HttpClientResponseSOAP11Decoder;
import org.opensaml.saml.saml2.binding.encoding.impl.HttpClientRequestSOAP11Encoder;
import org.opensaml.saml.saml2.core.ArtifactResolve;
import org.opensaml.saml.saml2.core.ArtifactResponse;
import org.opensaml.soap.client.http.AbstractPipelineHttpSOAPClient;
import org.opensaml.soap.common.SOAPException;
import org.opensaml.soap.soap11.Body;
import org.opensaml.soap.soap11.Envelope;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.w3c.dom.Element;

/**
 * Uses an OpenSAML pipeline SOAP client to resolve artifacts during the HTTP artifact process.
 */
public class SamlSoap {
    private static final Logger logger = Logger.getLogger(SamlSoap.class);

    /**
     * Wraps the message in a SOAP 1.1 Body and Envelope. Adding it to the body makes the body its
     * parent.
     */
    static Envelope buildEnvelope(XMLObject message) {
        XMLObjectBuilderFactory factory = XMLObjectProviderRegistrySupport.getBuilderFactory();
        Envelope env = (Envelope)factory.getBuilder(Envelope.DEFAULT_ELEMENT_NAME).buildObject(Envelope.DEFAULT_ELEMENT_NAME);
        Body body = (Body)factory.getBuilder(Body.DEFAULT_ELEMENT_NAME).buildObject(Body.DEFAULT_ELEMENT_NAME);
        body.getUnknownXMLObjects().add(message);
        env.setBody(body);
        return env;
    }

    /**
     * Unchecked cast. A context without a message yields null.
     */
    static XMLObject getMessage(MessageContext<ArtifactResponse> messageContext) throws SamlException {
        return (XMLObject)messageContext.getMessage();
    }

    /**
     * A response that is not an ArtifactResponse throws ClassCastException. In sendArtifactResolve
     * that is wrapped as SamlException.
     */
    static ArtifactResponse getArtifactResponse(MessageContext<ArtifactResponse> messageContext) throws SamlException {
        return (ArtifactResponse)getMessage(messageContext);
    }


    /**
     * Resolve the SAML artifact.
     *
     * @param destination location of the artifact server
     * @param artifact the artifact resolve request
     * @param authenticator the authenticator supplying the timeout
     * @return the artifact response
     */
    static ArtifactResponse sendArtifactResolve(String destination, ArtifactResolve artifact,
            final SamlAuthenticator authenticator) throws SamlException {
        if (logger.isDebugEnabled()) {
            logger.debug("Sending artifact resolve request to: " + destination);
        }

        CloseableHttpClient httpClient = null;
        try {
            // A null authenticator throws NullPointerException here. The catch below reports it as
            // SamlException.
            httpClient = SamlUtil.buildHttpClient(authenticator.getTimeout());

            // Submits a SOAP request to the artifact resolution service
            if (logger.isTraceEnabled()) {
                Envelope env = buildEnvelope(artifact);
                Marshaller marshaller = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(env);
                Element envElement = marshaller.marshall(env);
                logger.trace("SOAP request " + SerializeSupport.prettyPrintXML(envElement));
            }

            // The trace envelope above makes the artifact a child of its body. OpenSAML will not
            // add an object that already has another parent, so clearing it lets the encoder place
            // the artifact in its own envelope.
            artifact.setParent(null);

            // Build a messageContext with the ArtifactResolve as the message. Store Signing parameters in the messageContext.
            // The OpenSaml SAMLOutboundProtocolMessageSigningHandler uses the opensaml security SignatureSigningParameters
            // in order to sign the request
            MessageContext<ArtifactResolve> messageContext = new MessageContext<>();
            messageContext.setMessage(artifact);
            SignatureSigningParameters signatureSigningParamaters = prepareSignatureSigningParameters();
            // true creates the security subcontext if it is absent. The signing handler reads the
            // parameters from it.
            SecurityParametersContext securityContext = messageContext.getSubcontext(SecurityParametersContext.class, true);
            securityContext.setSignatureSigningParameters(signatureSigningParamaters);

            // Only the outbound side is set. send() fills in the inbound context with the decoded
            // response.
            InOutOperationContext opContext = new InOutOperationContext(null, messageContext);

            // Requires building out a new PipeLineHttpSOAPClient from AbstractPipelineHttpSOAPClient as
            // AbstractPipelineHttpSOAPClient does no sign the ArtifactResolve with the credentials in
            // opContext.getOutboundMessageContext()
            AbstractPipelineHttpSOAPClient soapClient = new AbstractPipelineHttpSOAPClient() {

                @Override
                protected HttpClientMessagePipeline newPipeline() throws SOAPException {
                    HttpClientRequestSOAP11Encoder encoder = new HttpClientRequestSOAP11Encoder();
                    HttpClientResponseSOAP11Decoder decoder = new HttpClientResponseSOAP11Decoder();
                    BasicHttpClientMessagePipeline pipeline =
                            new BasicHttpClientMessagePipeline(encoder, decoder);
                    SAMLOutboundProtocolMessageSigningHandler handler = new SAMLOutboundProtocolMessageSigningHandler();
                    pipeline.setOutboundPayloadHandler(handler);
                    return pipeline;
                }

            };
            soapClient.setHttpClient(httpClient);

            try {
                logger.debug("Outbound" + opContext.getOutboundMessageContext());
                // The PipeLineHttpSOAPClient will sign the ArtifactResolve before sending
                soapClient.send(destination, opContext);
            } catch (SOAPException e) {
                throw new SamlException("Error sending artifact resolve SOAP message to " + destination, e);
            } catch (SecurityException e) {
                throw new SamlException("SecurityException when sending artifact resolve SOAP message to " + destination, e);
            }

            MessageContext<ArtifactResponse> soapResponse = opContext.getInboundMessageContext();
            // A null inbound context means no response message was decoded.
            if (null == soapResponse) {
                throw new SamlException("soapResponse from " + destination + " was null");
            }

            // Returning SAML ArtifactResponse
            return getArtifactResponse(soapResponse);
        }
        catch (Exception e) {
            // Catch any type of errors when sending request and processing response.
            // Provide some helpful error messages and fail the SAML authentication process.
            logger.debug("Error when sending request to artifact resolution service at " + destination, e);
            // Every failure in the try is wrapped again here, including the SamlExceptions thrown
            // above. Callers may find the original error one or two causes deep.
            throw new SamlException("Error when sending request to artifact resolution service at " + destination, e);
        }
        finally {
            // Runs on success and failure alike. httpClient is still null if building it threw.
            SamlUtil.closeQuietly(httpClient);
        }
    }


    /**
     * Build out the SignatureSigningParameters which the OpenSaml SAMLOutboundProtocolMessageSigningHandler
     * uses to sign outbound messages
     * @return the signing parameters
     * @throws SamlException
     */
    public static SignatureSigningParameters prepareSignatureSigningParameters() throws SamlException {

        SignatureSigningParameters parameters = new SignatureSigningParameters();
        // RSA-SHA256 with exclusive canonicalisation without comments. The preferred signing
        // credential must hold an RSA key for this algorithm.
        parameters.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        parameters.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        parameters.setSigningCredential(SamlIdentity.getPreferredSigningCredential());
        return parameters;
    }

}
