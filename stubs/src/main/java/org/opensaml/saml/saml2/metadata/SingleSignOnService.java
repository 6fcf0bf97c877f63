/*
 * Stand-in for OpenSAML 4 (not on Maven Central): an identity provider endpoint that takes authentication requests.
 */
package org.opensaml.saml.saml2.metadata;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.xml.SAMLConstants;

public interface SingleSignOnService extends Endpoint {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20MD_NS, "SingleSignOnService", "md");
}
