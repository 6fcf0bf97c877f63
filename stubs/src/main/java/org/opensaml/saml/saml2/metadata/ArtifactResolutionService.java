/*
 * Stand-in for OpenSAML 4 (not on Maven Central): an endpoint that resolves artifacts.
 */
package org.opensaml.saml.saml2.metadata;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.xml.SAMLConstants;

public interface ArtifactResolutionService extends IndexedEndpoint {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20MD_NS, "ArtifactResolutionService", "md");
}
