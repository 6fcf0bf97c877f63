/*
 * Stand-in for OpenSAML 4 (not on Maven Central): an object of the SAML schemas.
 */
package org.opensaml.saml.common;

import org.opensaml.core.xml.XMLObject;

public interface SAMLObject extends XMLObject {
}
