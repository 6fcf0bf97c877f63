/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the service provider role of an entity.
 */
package org.opensaml.saml.saml2.metadata;

import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.xml.SAMLConstants;

public interface SPSSODescriptor extends RoleDescriptor {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20MD_NS, "SPSSODescriptor", "md");

    default List<AssertionConsumerService> getAssertionConsumerServices() {
        return xmlChildren(AssertionConsumerService.class);
    }

    default List<ArtifactResolutionService> getArtifactResolutionServices() {
        return xmlChildren(ArtifactResolutionService.class);
    }


    default void setAuthnRequestsSigned(Boolean signed) {
        xmlSetAttribute("AuthnRequestsSigned", signed);
    }

    default Boolean isAuthnRequestsSigned() {
        return xmlBoolean("AuthnRequestsSigned");
    }

    default void setWantAssertionsSigned(Boolean want) {
        xmlSetAttribute("WantAssertionsSigned", want);
    }

    default Boolean getWantAssertionsSigned() {
        return xmlBoolean("WantAssertionsSigned");
    }
}
