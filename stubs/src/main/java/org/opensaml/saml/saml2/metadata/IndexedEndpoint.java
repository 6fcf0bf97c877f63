/*
 * Stand-in for OpenSAML 4 (not on Maven Central): an endpoint with an index.
 */
package org.opensaml.saml.saml2.metadata;

public interface IndexedEndpoint extends Endpoint {

    default Integer getIndex() {
        return xmlInteger("index");
    }

    default void setIndex(Integer value) {
        xmlSetAttribute("index", value);
    }


    default Boolean isDefault() {
        return xmlBoolean("isDefault");
    }

    default void setIsDefault(Boolean isDefault) {
        xmlSetAttribute("isDefault", isDefault);
    }
}
