/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a role an entity plays.
 */
package org.opensaml.saml.saml2.metadata;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opensaml.saml.common.SAMLObject;

public interface RoleDescriptor extends SAMLObject {

    default Instant getValidUntil() {
        return xmlInstant("validUntil");
    }

    default void setValidUntil(Instant value) {
        xmlSetAttribute("validUntil", value);
    }

    default List<KeyDescriptor> getKeyDescriptors() {
        return xmlChildren(KeyDescriptor.class);
    }


    /**
     * Gives a new list parsed from the attribute, so edits never reach the element; OpenSAML
     * returns an unmodifiable one.
     */
    default List<String> getSupportedProtocols() {
        String p = xmlAttribute("protocolSupportEnumeration");
        return p == null || p.isBlank() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(p.trim().split("\\s+")));
    }

    default boolean isSupportedProtocol(String protocol) {
        return getSupportedProtocols().contains(protocol);
    }

    default void addSupportedProtocol(String protocol) {
        List<String> p = getSupportedProtocols();
        if (!p.contains(protocol)) {
            p.add(protocol);
            xmlSetAttribute("protocolSupportEnumeration", String.join(" ", p));
        }
    }
}
