/*
 * Stand-in for OpenSAML 4 (not on Maven Central): an assertion in XML Encryption form.
 */
package org.opensaml.saml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface EncryptedAssertion extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "EncryptedAssertion", "saml2");
}
