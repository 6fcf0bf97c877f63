/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a group of entities in one metadata document.
 */
package org.opensaml.saml.saml2.metadata;

import java.time.Instant;
import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface EntitiesDescriptor extends SignableSAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20MD_NS, "EntitiesDescriptor", "md");

    default String getName() {
        return xmlAttribute("Name");
    }

    default void setName(String value) {
        xmlSetAttribute("Name", value);
    }

    default Instant getValidUntil() {
        return xmlInstant("validUntil");
    }

    default void setValidUntil(Instant value) {
        xmlSetAttribute("validUntil", value);
    }

    default List<EntityDescriptor> getEntityDescriptors() {
        return xmlChildren(EntityDescriptor.class);
    }

    default List<EntitiesDescriptor> getEntitiesDescriptors() {
        return xmlChildren(EntitiesDescriptor.class);
    }
}
