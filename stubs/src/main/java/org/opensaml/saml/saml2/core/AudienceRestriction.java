/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the audiences an assertion is restricted to.
 */
package org.opensaml.saml.saml2.core;

import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface AudienceRestriction extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "AudienceRestriction", "saml2");

    default List<Audience> getAudiences() {
        return xmlChildren(Audience.class);
    }
}
