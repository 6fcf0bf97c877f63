/*
 * Stand-in for OpenSAML 4 (not on Maven Central): an endpoint of a role: its binding and location.
 */
package org.opensaml.saml.saml2.metadata;

import org.opensaml.saml.common.SAMLObject;

public interface Endpoint extends SAMLObject {

    default String getBinding() {
        return xmlAttribute("Binding");
    }

    default void setBinding(String value) {
        xmlSetAttribute("Binding", value);
    }

    default String getLocation() {
        return xmlAttribute("Location");
    }

    default void setLocation(String value) {
        xmlSetAttribute("Location", value);
    }

    default String getResponseLocation() {
        return xmlAttribute("ResponseLocation");
    }

    default void setResponseLocation(String value) {
        xmlSetAttribute("ResponseLocation", value);
    }
}
