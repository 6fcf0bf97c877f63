/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the builder, marshaller and unmarshaller
 * factories, and the list of XML object types this stand-in knows.
 */
package org.opensaml.core.xml.config;

import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.core.xml.io.UnmarshallerFactory;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.util.XMLObjectSupport;

public final class XMLObjectProviderRegistrySupport {

    /**
     * These factories exist as soon as this class loads and need no initialization step, whereas
     * OpenSAML takes them from the provider registry that its initialization fills.
     */
    private static final XMLObjectBuilderFactory BUILDER_FACTORY = new XMLObjectBuilderFactory();
    private static final MarshallerFactory MARSHALLER_FACTORY = new MarshallerFactory();
    private static final UnmarshallerFactory UNMARSHALLER_FACTORY = new UnmarshallerFactory();

    private XMLObjectProviderRegistrySupport() {
    }

    public static XMLObjectBuilderFactory getBuilderFactory() {
        return BUILDER_FACTORY;
    }

    public static MarshallerFactory getMarshallerFactory() {
        return MARSHALLER_FACTORY;
    }

    public static UnmarshallerFactory getUnmarshallerFactory() {
        return UNMARSHALLER_FACTORY;
    }

    /**
     * Registers the typed interfaces by element (and schema type) name.
     */
    public static void registerDefaults() {
        // Only the interfaces listed here get typed objects. Any other element is built and
        // unmarshalled as XSAny, including SAML elements such as AuthnContext that OpenSAML builds
        // with a typed class. OpenSAML instead loads its object providers from its configuration
        // when InitializationService.initialize() runs.
        XMLObjectSupport.register(XSString.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.Artifact.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.ArtifactResolve.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.ArtifactResponse.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.Assertion.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.Attribute.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.AttributeStatement.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.Audience.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.AudienceRestriction.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.AuthnRequest.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.AuthnStatement.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.Conditions.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.EncryptedAssertion.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.EncryptedAttribute.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.Issuer.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.NameID.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.NameIDPolicy.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.Response.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.Status.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.StatusCode.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.StatusMessage.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.Subject.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.SubjectConfirmation.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.core.SubjectConfirmationData.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.metadata.ArtifactResolutionService.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.metadata.AssertionConsumerService.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.metadata.EntitiesDescriptor.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.metadata.EntityDescriptor.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.metadata.IDPSSODescriptor.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.metadata.KeyDescriptor.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.metadata.SPSSODescriptor.class);
        XMLObjectSupport.register(org.opensaml.saml.saml2.metadata.SingleSignOnService.class);
        XMLObjectSupport.register(org.opensaml.soap.soap11.Body.class);
        XMLObjectSupport.register(org.opensaml.soap.soap11.Envelope.class);
        XMLObjectSupport.register(org.opensaml.xmlsec.signature.KeyInfo.class);
        XMLObjectSupport.register(org.opensaml.xmlsec.signature.Signature.class);
        XMLObjectSupport.register(org.opensaml.xmlsec.signature.X509Certificate.class);
        XMLObjectSupport.register(org.opensaml.xmlsec.signature.X509Data.class);
    }
}
