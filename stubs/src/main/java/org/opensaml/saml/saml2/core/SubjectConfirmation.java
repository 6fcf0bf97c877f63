/*
 * Stand-in for OpenSAML 4 (not on Maven Central): how a subject is confirmed.
 */
package org.opensaml.saml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface SubjectConfirmation extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "SubjectConfirmation", "saml2");

    default String getMethod() {
        return xmlAttribute("Method");
    }

    default void setMethod(String value) {
        xmlSetAttribute("Method", value);
    }

    default SubjectConfirmationData getSubjectConfirmationData() {
        return xmlChild(SubjectConfirmationData.class);
    }

    default void setSubjectConfirmationData(SubjectConfirmationData value) {
        xmlSetChild(SubjectConfirmationData.class, value);
    }


    String METHOD_BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
}
