/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the conditions under which an assertion is valid.
 */
package org.opensaml.saml.saml2.core;

import java.time.Instant;
import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface Conditions extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "Conditions", "saml2");

    default Instant getNotBefore() {
        return xmlInstant("NotBefore");
    }

    default void setNotBefore(Instant value) {
        xmlSetAttribute("NotBefore", value);
    }

    default Instant getNotOnOrAfter() {
        return xmlInstant("NotOnOrAfter");
    }

    default void setNotOnOrAfter(Instant value) {
        xmlSetAttribute("NotOnOrAfter", value);
    }

    default List<AudienceRestriction> getAudienceRestrictions() {
        return xmlChildren(AudienceRestriction.class);
    }
}
