/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the identity provider role of an entity.
 */
package org.opensaml.saml.saml2.metadata;

import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.xml.SAMLConstants;

public interface IDPSSODescriptor extends RoleDescriptor {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20MD_NS, "IDPSSODescriptor", "md");

    default List<SingleSignOnService> getSingleSignOnServices() {
        return xmlChildren(SingleSignOnService.class);
    }

    default List<ArtifactResolutionService> getArtifactResolutionServices() {
        return xmlChildren(ArtifactResolutionService.class);
    }


    default Boolean getWantAuthnRequestsSigned() {
        return xmlBoolean("WantAuthnRequestsSigned");
    }
}
