/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the subject of an assertion.
 */
package org.opensaml.saml.saml2.core;

import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface Subject extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "Subject", "saml2");

    default NameID getNameID() {
        return xmlChild(NameID.class);
    }

    default void setNameID(NameID value) {
        xmlSetChild(NameID.class, value);
    }

    default List<SubjectConfirmation> getSubjectConfirmations() {
        return xmlChildren(SubjectConfirmation.class);
    }
}
